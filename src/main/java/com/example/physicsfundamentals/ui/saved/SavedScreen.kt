/*
 * Renders the saved-posts tab straight from the view model's bookmarkedPosts flow. The screen
 * recomposes whenever that list changes. An empty list shows a centred hint, and any other list
 * shows a lazy column of cards. A tap on a card sends only the post id up through onPostClick. The
 * icon laid over each card calls toggleBookmark on the same view model, so the removed post drops
 * out of bookmarkedPosts and vanishes on the next recomposition, without any local list to keep in
 * step.
 */
package com.example.physicsfundamentals.ui.saved

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.BookmarkBorder
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import com.example.physicsfundamentals.ui.SharedViewModel
import com.example.physicsfundamentals.ui.explore.BlogCard

/**
 * Bottom tab 2: the bookmarked posts. A tap opens the post by its id; the bookmark icon on each
 * card unsaves it through toggleBookmark, which also syncs the change for a signed-in user.
 */
@Composable
fun SavedScreen(
    viewModel: SharedViewModel,
    onPostClick: (Int) -> Unit
) {
    // collectAsState keeps a subscription for as long as this screen is composed, and the
    // delegated value is read fresh on every recomposition, so no copy of the list is held here.
    val bookmarkedPosts by viewModel.bookmarkedPosts.collectAsState()

    Column(modifier = Modifier.fillMaxSize()) {
        Text(
            text = "Saved Blogs",
            style = MaterialTheme.typography.headlineSmall,
            fontWeight = FontWeight.Bold,
            color = MaterialTheme.colorScheme.onBackground,
            modifier = Modifier.padding(start = 16.dp, end = 16.dp, top = 16.dp, bottom = 8.dp)
        )

        // The heading above is drawn in both branches. Only the body below it switches between the
        // empty hint and the list.
        if (bookmarkedPosts.isEmpty()) {
            Column(
                modifier = Modifier.fillMaxSize().padding(32.dp),
                verticalArrangement = Arrangement.Center,
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                // contentDescription is null because the two texts below carry the meaning. The
                // 0.4 alpha dims the icon against the 0.6 alpha of the hint text.
                Icon(
                    imageVector = Icons.Default.BookmarkBorder,
                    contentDescription = null,
                    modifier = Modifier.size(56.dp),
                    tint = MaterialTheme.colorScheme.onBackground.copy(alpha = 0.4f)
                )
                Spacer(Modifier.height(12.dp))
                Text(
                    text = "No saved blogs yet",
                    fontWeight = FontWeight.Bold,
                    color = MaterialTheme.colorScheme.onBackground
                )
                Spacer(Modifier.height(4.dp))
                Text(
                    text = "Tap the bookmark icon on any article to save it here.",
                    style = MaterialTheme.typography.bodySmall,
                    textAlign = TextAlign.Center,
                    color = MaterialTheme.colorScheme.onBackground.copy(alpha = 0.6f)
                )
            }
        } else {
            LazyColumn(
                modifier = Modifier.fillMaxSize(),
                contentPadding = PaddingValues(horizontal = 16.dp, vertical = 8.dp),
                verticalArrangement = Arrangement.spacedBy(12.dp)
            ) {
                // Keying by id lets Compose keep each card with its own post when another post is
                // removed above it. A lazy list refuses duplicate keys at runtime, so the flow
                // must hold each post only once.
                items(bookmarkedPosts, key = { it.id }) { post ->
                    Box(modifier = Modifier.fillMaxWidth()) {
                        // The card's own click forwards only the id. Opening the post is left to
                        // the caller.
                        BlogCard(post = post, onClick = { onPostClick(post.id) })
                        // The IconButton is placed after the card inside the same Box, so it is
                        // drawn on top in the top-end corner and takes taps there before the card
                        // does.
                        IconButton(
                            onClick = { viewModel.toggleBookmark(post) },
                            modifier = Modifier.align(Alignment.TopEnd)
                        ) {
                            // Every listed post is bookmarked, so every card shows the same unsave
                            // icon.
                            unsaveArticleIcon()
                        }
                    }
                }
            }
        }
    }
}
