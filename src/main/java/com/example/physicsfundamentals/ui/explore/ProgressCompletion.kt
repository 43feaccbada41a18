/*
 * After a four-second delay, sets the shared progress state to 100.
 */
package com.example.physicsfundamentals.ui.explore

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.delay

internal suspend fun completeProgress(progress: MutableState<Int>) {
    delay(4000L)
    progress.value = 100
}
