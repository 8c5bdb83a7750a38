/*
 * Declares a Firebase instance-ID service that adds nothing to the base class.
 */
package com.evberel.royalestats.fcm

import com.google.firebase.iid.FirebaseInstanceIdService

class MyFirebaseInstanceIDService : FirebaseInstanceIdService()
