/*
 * Draws the saved post at a given index as a blog card. Clicking the card hides the saved blogs
 * sheet and passes the post's id on.
 */
package com.example.physicsfundamentals.ui.profile

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

import com.example.physicsfundamentals.data.model.WPPost
import com.example.physicsfundamentals.ui.explore.BlogCard

internal class SavedBlogItem(
    private val items: List<WPPost>,
    private val onPostClick: (Int) -> Unit,
    private val showSavedBlogsSheet: MutableState<Boolean>
) {
    @Composable
    fun invoke(scope: LazyItemScope, index: Int) {
        // The click lambda captures the post read here, so it opens this card's post.
        val post = items[index]
        BlogCard(
            post = post,
            onClick = {
                // Close the sheet before opening the post
                showSavedBlogsSheet.value = false
                onPostClick(post.id)
            }
        )
    }
}
