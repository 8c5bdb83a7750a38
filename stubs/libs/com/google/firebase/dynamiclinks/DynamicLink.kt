// Stand-in for Firebase Dynamic Links (Google's servers can't be reached here): the link builder.
// The "short" link is made here, on the link domain, from the link and its social parameters.
package com.google.firebase.dynamiclinks

import android.net.Uri
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks

class DynamicLink private constructor() {

    class Builder internal constructor() {
        private var link: Uri? = null
        private var domain: String? = null
        private var parameters: SocialMetaTagParameters? = null

        fun setLink(link: Uri) = apply { this.link = link }

        fun setDynamicLinkDomain(domain: String) = apply { this.domain = domain }

        fun setSocialMetaTagParameters(parameters: SocialMetaTagParameters) = apply { this.parameters = parameters }

        /**
         * Fails when the link or the domain is missing.
         */
        fun buildShortDynamicLink(): Task<ShortDynamicLink> {
            val link = link ?: return Tasks.forException(IllegalStateException("No link set"))
            val domain = domain ?: return Tasks.forException(IllegalStateException("No link domain set"))
            // Unlike the real service, which returns a short path made by its server, this link
            // shows the target in its "link" parameter and the social fields as "st", "sd" and
            // "si".
            val uri = Uri.Builder().scheme("https").authority(domain).appendQueryParameter("link", link.toString())
            parameters?.run {
                title?.let { uri.appendQueryParameter("st", it) }
                description?.let { uri.appendQueryParameter("sd", it) }
                imageUrl?.let { uri.appendQueryParameter("si", it.toString()) }
            }
            val shortLink = uri.build()
            return Tasks.forResult(object : ShortDynamicLink {
                override val shortLink = shortLink
            })
        }
    }

    class SocialMetaTagParameters private constructor(val title: String?, val description: String?, val imageUrl: Uri?) {

        class Builder {
            private var title: String? = null
            private var description: String? = null
            private var imageUrl: Uri? = null

            fun setTitle(title: String) = apply { this.title = title }

            fun setDescription(description: String) = apply { this.description = description }

            fun setImageUrl(imageUrl: Uri) = apply { this.imageUrl = imageUrl }

            fun build() = SocialMetaTagParameters(title, description, imageUrl)
        }
    }
}
