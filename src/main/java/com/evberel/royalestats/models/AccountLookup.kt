/*
 * Pairs an account id with its display name; equality is by reference.
 */
package com.evberel.royalestats.models

class AccountLookup(val id: String, val displayName: String)
