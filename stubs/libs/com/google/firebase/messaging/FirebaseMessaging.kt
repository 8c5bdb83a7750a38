// Stand-in for Firebase Cloud Messaging (Google's servers can't be reached here): keeps the topics
// the app is subscribed to.
package com.google.firebase.messaging

class FirebaseMessaging private constructor() {

    val topics = linkedSetOf<String>()

    fun subscribeToTopic(topic: String) {
        topics.add(topic)
    }

    fun unsubscribeFromTopic(topic: String) {
        topics.remove(topic)
    }

    companion object {
        private val instance = FirebaseMessaging()

        @JvmStatic
        fun getInstance() = instance
    }
}
