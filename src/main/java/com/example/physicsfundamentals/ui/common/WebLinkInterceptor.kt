package com.example.physicsfundamentals.ui.common

import android.net.Uri
import com.example.physicsfundamentals.data.model.WPPost
import java.util.Locale
import kotlinx.coroutines.CoroutineScope

object WebLinkInterceptor {

    /**
     * Intercepts website URLs and maps them to native posts, legal pages or interactive web pages.
     *
     * @return false for data:, blob:, about:blank and javascript: URLs; true for everything else
     */
    fun handleUrl(
        url: String?,
        onNavigateToPost: (Int) -> Unit = {},
        onNavigateToLegal: (String, String) -> Unit = { _, _ -> },
        onNavigateToInteractive: (String, String) -> Unit = { _, _ -> },
        findPostBySlugOrId: (suspend (String) -> WPPost?)? = null,
        coroutineScope: CoroutineScope? = null
    ): Boolean {
        // A null or blank URL is reported as handled, so nothing is loaded and no callback runs.
        if (url.isNullOrBlank()) return true

        // Data, blob, blank and javascript URLs are not handled here
        if (url.startsWith("data:") ||
            url.startsWith("blob:") ||
            url.startsWith("about:blank") ||
            url.startsWith("javascript:")
        ) {
            // Returning false leaves these schemes to the caller. Every other outcome below
            // returns true, even when no callback runs.
            return false
        }

        val uri = try {
            Uri.parse(url)
        } catch (e: Exception) {
            return true // Safely drop invalid/malformed URIs
        }

        // An empty host on a hierarchical URI means a relative link, which is treated as the site's
        // own; mailto: and tel: links have neither. The ".lessons-site.example" suffix accepts
        // subdomains.
        val host = uri.host?.lowercase() ?: ""
        // If the link points to the site's own domain, or has no host
        if (host == "lessons-site.example" || host.endsWith(".lessons-site.example") || (host.isEmpty() && uri.isHierarchical)) {
            // Slashes are trimmed so "/privacy/" and "privacy" give the same slug.
            val path = (uri.path ?: "").trim('/')
            val slug = path.lowercase()

            // 1. Check specific Privacy Policy, Terms, and Legal pages
            if (slug.contains("privacy-policy") || slug == "privacy") {
                onNavigateToLegal("privacy-policy", "Privacy Policy & Content Usage")
                return true
            }
            // Order matters: a slug that matched a privacy check never reaches this one.
            if (slug.contains("terms-and-conditions") || slug.contains("terms")) {
                onNavigateToLegal("terms-and-conditions", "Terms & Conditions")
                return true
            }
            if (slug.contains("disclaimer")) {
                onNavigateToLegal("disclaimer", "Disclaimer & Safety Guidelines")
                return true
            }
            if (slug.contains("about-us") || slug == "about") {
                onNavigateToLegal("about-us", "About Physics Fundamentals")
                return true
            }
            if (slug.contains("contact-us") || slug == "contact") {
                onNavigateToLegal("contact-us", "Contact Support")
                return true
            }

            // 2. Article by query (?p=ID format)
            val pParam = uri.getQueryParameter("p")
            // A non-numeric p, such as "?p=abc", falls through to the interactive page.
            if (!pParam.isNullOrBlank()) {
                val postId = pParam.toIntOrNull()
                if (postId != null) {
                    onNavigateToPost(postId)
                    return true
                }
            }

            // 3. Anything else opens as an interactive page titled from its last path segment
            val lastSlug = uri.pathSegments.lastOrNull { it.isNotBlank() } ?: slug
            // Example: "/lessons/newtons-laws_intro/" gives the title "Newtons Laws Intro".
            val formattedTitle = lastSlug
                .replace("-", " ")
                .replace("_", " ")
                .capitalizeWords()

            // Relative links are resolved against the site root
            val finalTargetUrl = if (url.startsWith("http")) url else "https://lessons-site.example/$slug/"

            onNavigateToInteractive(formattedTitle.ifBlank { "Physics Fundamentals" }, finalTargetUrl)
            return true
        }

        // 4. Links to other hosts are consumed without navigating
        return true
    }

    /**
     * Only a lowercase first letter changes and the rest stays as is. Locale.ROOT keeps the result
     * independent of the device language.
     */
    private fun String.capitalizeWords(): String {
        return split(" ").joinToString(" ") { word ->
            if (word.isNotEmpty()) {
                val firstChar = if (word[0].isLowerCase()) word[0].titlecase(Locale.ROOT) else word[0].toString()
                firstChar + word.substring(1)
            } else {
                word
            }
        }
    }
}
