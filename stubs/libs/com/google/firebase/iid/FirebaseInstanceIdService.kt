// Stand-in for Firebase's instance-id service (Google's servers can't be reached here): a service
// whose only handling is the default one.
package com.google.firebase.iid

import android.app.Service
import android.content.Intent
import android.os.IBinder

open class FirebaseInstanceIdService : Service() {

    override fun onBind(intent: Intent?): IBinder? = null
}
