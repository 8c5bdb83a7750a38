// Stand-in for Firebase Dynamic Links (Google's servers can't be reached here): reads the link that
// an intent carries, and builds share links locally. Task is the served play-services-tasks one.
package com.google.firebase.dynamiclinks

import android.content.Intent
import android.net.Uri
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks

class FirebaseDynamicLinks private constructor() {

    /**
     * The link that the intent carries; the result is null when it carries none.
     */
    fun getDynamicLink(intent: Intent): Task<PendingDynamicLinkData> =
            Tasks.forResult(intent.data?.let { PendingDynamicLinkData(it) })

    fun createDynamicLink() = DynamicLink.Builder()

    companion object {
        private val instance = FirebaseDynamicLinks()

        @JvmStatic
        fun getInstance() = instance
    }
}

class PendingDynamicLinkData(val link: Uri)

interface ShortDynamicLink {
    val shortLink: Uri
}
