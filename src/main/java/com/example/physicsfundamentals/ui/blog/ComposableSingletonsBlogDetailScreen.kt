/*
 * Holds reusable composable lambdas for a blog article detail screen: an empty content slot, a
 * retry button label, and toolbar icons for back, share, refresh and font size. Each lambda is
 * created once as a property of an object, so callers pass the same instance on every
 * recomposition instead of building a new one. The icons read onBackground from MaterialTheme when
 * composed, so they follow whatever theme surrounds the call site.
 */
package com.example.physicsfundamentals.ui.blog

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material.icons.filled.Share
import androidx.compose.material.icons.filled.TextFields
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal object ComposableSingletonsBlogDetailScreen {
  // Intentionally empty content slot.
  val emptyContent: @Composable () -> Unit = {
  }

  /**
   * The RowScope receiver lets this fill a Row-based content slot, such as a button's content.
   */
  val retryLabel: @Composable RowScope.() -> Unit = {
    Text("Retry")
  }

  /**
   * The contentDescription labels each icon-only control for screen readers.
   */
  val backIcon: @Composable () -> Unit = {
    Icon(
        imageVector = Icons.AutoMirrored.Filled.ArrowBack,
        contentDescription = "Back",
        tint = MaterialTheme.colorScheme.onBackground,
      )
  }

  val shareIcon: @Composable () -> Unit = {
    Icon(
        imageVector = Icons.Filled.Share,
        contentDescription = "Share",
        tint = MaterialTheme.colorScheme.onBackground,
      )
  }

  val refreshIcon: @Composable () -> Unit = {
    Icon(
        imageVector = Icons.Filled.Refresh,
        contentDescription = "Refresh Article",
        tint = MaterialTheme.colorScheme.onBackground,
      )
  }

  val fontSizeIcon: @Composable () -> Unit = {
    Icon(
        imageVector = Icons.Filled.TextFields,
        contentDescription = "Adjust Font Size",
        tint = MaterialTheme.colorScheme.onBackground,
      )
  }
}
