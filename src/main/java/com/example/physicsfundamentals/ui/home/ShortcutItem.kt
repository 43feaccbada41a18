/*
 * Immutable value for one shortcut; as a data class, its equality and copy cover all five fields.
 */
package com.example.physicsfundamentals.ui.home

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector

data class ShortcutItem(
    val title: String,
    val subtitle: String,
    val icon: ImageVector,
    val targetTab: Int,
    val gradientColors: List<Color>
)
