/*
 * Holds two composable icon lambdas, a back arrow and a refresh, as object properties, so every
 * use shares one lambda instance rather than building a new one.
 */
package com.example.physicsfundamentals.ui.explore

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable

@Suppress("ktlint")
object ComposableSingletonsInteractiveWebViewScreen {
    internal val backIcon: @Composable (() -> Unit) =
        {
            Icon(
                imageVector = Icons.Default.ArrowBack,
                contentDescription = "Back",
            )
        }

    /**
     * Unlike the back icon, this one sets its tint from the enclosing MaterialTheme's onBackground
     * color, read at composition time.
     */
    internal val reloadIcon: @Composable (() -> Unit) =
        {
            Icon(
                imageVector = Icons.Default.Refresh,
                contentDescription = "Reload",
                tint = MaterialTheme.colorScheme.onBackground,
            )
        }
}
