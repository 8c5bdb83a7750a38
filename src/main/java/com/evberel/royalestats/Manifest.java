/*
 * Holds the permission name string as a nested class constant.
 */
package com.evberel.royalestats;

public final class Manifest {

    public static final class permission {
        public static final String C2D_MESSAGE = "com.evberel.royalestats.permission.C2D_MESSAGE";
    }
}
