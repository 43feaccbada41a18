/*
 * Maps a list index to the key computed for the post at that position.
 */
package com.example.physicsfundamentals.ui.profile

import com.example.physicsfundamentals.data.model.WPPost

internal class SavedBlogKeyAt(
    private val key: (WPPost) -> Any,
    private val items: List<WPPost>
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
