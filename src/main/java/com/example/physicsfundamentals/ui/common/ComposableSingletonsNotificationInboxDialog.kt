/*
 * Holds shared composable lambdas for a notification inbox bottom sheet: a drag handle plus icons
 * for marking all read and for closing. Each resolves its color from MaterialTheme when composed,
 * using outlineVariant, primary and onSurfaceVariant respectively, so the mark-all action stands
 * out against the muted close control.
 */
package com.example.physicsfundamentals.ui.common

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.BottomSheetDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable

internal object ComposableSingletonsNotificationInboxDialog {
  val dragHandle: @Composable () -> Unit = {
    BottomSheetDefaults.DragHandle(
        color = MaterialTheme.colorScheme.outlineVariant,
      )
  }

  val markAllReadIcon: @Composable () -> Unit = {
    Icon(
        imageVector = Icons.Filled.Check,
        contentDescription = "Mark all read",
        tint = MaterialTheme.colorScheme.primary,
      )
  }

  val closeIcon: @Composable () -> Unit = {
    Icon(
        imageVector = Icons.Filled.Close,
        contentDescription = "Close",
        tint = MaterialTheme.colorScheme.onSurfaceVariant,
      )
  }
}
