/*
 * Calls HtmlBlockCache.prewarm for each post, in list order on the calling thread, skipping posts
 * whose rendered content is null or blank.
 */
package com.example.physicsfundamentals.data

import com.example.physicsfundamentals.data.model.WPPost
import com.example.physicsfundamentals.ui.common.HtmlBlockCache

fun cachePostsInBackground(posts: List<WPPost>) {
    posts.forEach { post ->
        post.content?.rendered?.let { if (it.isNotBlank()) HtmlBlockCache.prewarm(it) }
    }
}
