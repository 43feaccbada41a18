/*
 * Maps a list index to the content type computed for the post stored there.
 */
package com.example.physicsfundamentals.ui.profile

import com.example.physicsfundamentals.data.model.WPPost

internal class SavedBlogContentTypeAt(
    private val contentType: (WPPost) -> Any?,
    private val items: List<WPPost>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
