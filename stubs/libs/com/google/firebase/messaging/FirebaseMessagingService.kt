// Stand-in for Firebase's messaging service (Google's servers can't be reached here): a service
// whose only handling is the default one.
package com.google.firebase.messaging

import android.app.Service
import android.content.Intent
import android.os.IBinder

open class FirebaseMessagingService : Service() {

    override fun onBind(intent: Intent?): IBinder? = null
}
