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
import androidx.compose.runtime.Composer
import androidx.compose.runtime.internal.composableLambdaInstance

/**
 * Each slot lambda is created once and shared, so every call site passes the same instance and
 * Compose can skip slots whose lambda is unchanged.
 */
internal object ComposableSingletonsBlogDetailScreen {
  // Intentionally empty content slot.
  private val _lambda_1408783250: Function2<Composer, Int, Unit> = composableLambdaInstance(
      -1408783250, false) @Composable {
  } as Function2<Composer, Int, Unit>

  /**
   * The first argument is the group key; keep keys unique within this object, because changing one
   * makes Compose treat the slot as new content.
   */
  private val _lambda_1021025492: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(-1021025492,
      false, @Composable fun RowScope.() {
    Text("Retry")
  }) as Function3<RowScope, Composer, Int, Unit>

  private val _lambda_1035804722: Function2<Composer, Int, Unit> = composableLambdaInstance(-1035804722,
      false) @Composable {
    // Accessibility services announce the contentDescription text. The tint is read from the
    // current theme, so it follows scheme changes.
    Icon(
        imageVector = Icons.AutoMirrored.Filled.ArrowBack,
        contentDescription = "Back",
        tint = MaterialTheme.colorScheme.onBackground,
      )
  } as Function2<Composer, Int, Unit>

  private val _lambda_1553980168: Function2<Composer, Int, Unit> = composableLambdaInstance(-1553980168,
      false) @Composable {
    Icon(
        imageVector = Icons.Filled.Share,
        contentDescription = "Share",
        tint = MaterialTheme.colorScheme.onBackground,
      )
  } as Function2<Composer, Int, Unit>

  private val _lambda_1592961343: Function2<Composer, Int, Unit> = composableLambdaInstance(-1592961343,
      false) @Composable {
    Icon(
        imageVector = Icons.Filled.Refresh,
        contentDescription = "Refresh Article",
        tint = MaterialTheme.colorScheme.onBackground,
      )
  } as Function2<Composer, Int, Unit>

  private val _lambda_702050631: Function2<Composer, Int, Unit> = composableLambdaInstance(702050631,
      false) @Composable {
    Icon(
        imageVector = Icons.Filled.TextFields,
        contentDescription = "Adjust Font Size",
        tint = MaterialTheme.colorScheme.onBackground,
      )
  } as Function2<Composer, Int, Unit>

  val lambda_1408783250: Function2<Composer, Int, Unit>
    /**
     * JvmName fixes the getter's JVM name, and callers built against that name stop linking if it
     * changes.
     */
    @JvmName("getLambda\$_1408783250\$app")
    get() = _lambda_1408783250

  val lambda_1021025492: Function3<RowScope, Composer, Int, Unit>
    @JvmName("getLambda\$_1021025492\$app")
    get() = _lambda_1021025492

  val lambda_1035804722: Function2<Composer, Int, Unit>
    @JvmName("getLambda\$_1035804722\$app")
    get() = _lambda_1035804722

  val lambda_1553980168: Function2<Composer, Int, Unit>
    @JvmName("getLambda\$_1553980168\$app")
    get() = _lambda_1553980168

  val lambda_1592961343: Function2<Composer, Int, Unit>
    @JvmName("getLambda\$_1592961343\$app")
    get() = _lambda_1592961343

  val lambda_702050631: Function2<Composer, Int, Unit>
    @JvmName("getLambda\$702050631\$app")
    get() = _lambda_702050631
}
