/*
 * Keeps small composable lambdas as top-level values, created once, for use as slot content. Each
 * icon lambda draws a Material icon tinted with the current theme's onBackground color. That color
 * is read at composition time, so the icon follows theme changes. Its contentDescription is the
 * text that accessibility services announce.
 */
package com.example.physicsfundamentals.ui.legal

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material.icons.filled.Share
import androidx.compose.material.icons.filled.TextFields
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable

// Slot content that intentionally renders nothing
internal val emptyContent: @Composable (() -> Unit) = {
}

/**
 * The auto-mirrored arrow flips to point the other way in right-to-left layouts.
 */
internal val backIcon: @Composable (() -> Unit) = {
    Icon(
        imageVector = Icons.AutoMirrored.Filled.ArrowBack,
        contentDescription = "Back",
        tint = MaterialTheme.colorScheme.onBackground
    )
}

internal val refreshIcon: @Composable (() -> Unit) = {
    Icon(
        imageVector = Icons.Default.Refresh,
        contentDescription = "Refresh Document",
        tint = MaterialTheme.colorScheme.onBackground
    )
}

internal val fontSizeIcon: @Composable (() -> Unit) = {
    Icon(
        imageVector = Icons.Default.TextFields,
        contentDescription = "Adjust Font Size",
        tint = MaterialTheme.colorScheme.onBackground
    )
}

internal val shareIcon: @Composable (() -> Unit) = {
    Icon(
        imageVector = Icons.Default.Share,
        contentDescription = "Share",
        tint = MaterialTheme.colorScheme.onBackground
    )
}
