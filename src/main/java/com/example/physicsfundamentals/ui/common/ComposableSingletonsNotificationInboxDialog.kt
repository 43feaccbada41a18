package com.example.physicsfundamentals.ui.common

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.BottomSheetDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.runtime.internal.composableLambdaInstance

/**
 * Holds one shared instance of each slot lambda, so the dialog reuses them on recomposition
 * instead of allocating new ones.
 */
internal object `ComposableSingletons$NotificationInboxDialogKt` {
  private val _lambda_1563659018: Function2<Composer, Int, Unit> = composableLambdaInstance(
      -1563659018, false) @Composable {
    BottomSheetDefaults.DragHandle(
        color = MaterialTheme.colorScheme.outlineVariant,
      )
  } as Function2<Composer, Int, Unit>

  private val _lambda_1315104431: Function2<Composer, Int, Unit> = composableLambdaInstance(-1315104431,
      false) @Composable {
    Icon(
        imageVector = Icons.Filled.Check,
        contentDescription = "Mark all read",
        tint = MaterialTheme.colorScheme.primary,
      )
  } as Function2<Composer, Int, Unit>

  private val _lambda_1927274678: Function2<Composer, Int, Unit> = composableLambdaInstance(1927274678,
      false) @Composable {
    Icon(
        imageVector = Icons.Filled.Close,
        contentDescription = "Close",
        tint = MaterialTheme.colorScheme.onSurfaceVariant,
      )
  } as Function2<Composer, Int, Unit>

  val lambda_1563659018: Function2<Composer, Int, Unit>
    @JvmName("getLambda\$_1563659018\$app")
    get() = _lambda_1563659018

  val lambda_1315104431: Function2<Composer, Int, Unit>
    @JvmName("getLambda\$_1315104431\$app")
    get() = _lambda_1315104431

  val lambda_1927274678: Function2<Composer, Int, Unit>
    /**
     * The JVM name mirrors the key, with a minus sign written as an underscore. This key is
     * positive, so no underscore appears.
     */
    @JvmName("getLambda\$1927274678\$app")
    get() = _lambda_1927274678
}
