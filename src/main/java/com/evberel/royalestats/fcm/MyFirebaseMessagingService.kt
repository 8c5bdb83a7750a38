/*
 * Declares a Firebase messaging service that adds nothing to the base class.
 */
package com.evberel.royalestats.fcm

import com.google.firebase.messaging.FirebaseMessagingService

class MyFirebaseMessagingService : FirebaseMessagingService()
