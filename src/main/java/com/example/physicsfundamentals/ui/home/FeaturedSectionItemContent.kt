/*
 * Draws one row of a lazy featured list by showing the post at the given index as a FeaturedCard.
 */
package com.example.physicsfundamentals.ui.home

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import com.example.physicsfundamentals.data.model.WPPost

// Row content of the featured list: one FeaturedCard per post.
class FeaturedSectionItemContent(
    private val items: List<WPPost>,
    private val onPostClick: (Int) -> Unit
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // The index must lie within items, and a click passes on the post's id rather than its
        // index.
        items[index].let { post ->
            FeaturedCard(
                post = post,
                onClick = { onPostClick(post.id) }
            )
        }
    }
}
