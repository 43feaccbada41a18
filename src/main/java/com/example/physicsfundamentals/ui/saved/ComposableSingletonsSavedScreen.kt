package com.example.physicsfundamentals.ui.saved

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Bookmark
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable

// Bookmark icon used to unsave an article.
internal val unsaveArticleIcon: @Composable () -> Unit = {
    Icon(
        imageVector = Icons.Default.Bookmark,
        contentDescription = "Unsave Article",
        tint = MaterialTheme.colorScheme.primary
    )
}
