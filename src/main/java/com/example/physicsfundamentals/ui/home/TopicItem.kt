/*
 * Immutable value for one topic; categoryId and searchQuery may each be null, and equality covers
 * all five fields.
 */
package com.example.physicsfundamentals.ui.home

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector

data class TopicItem(
    val name: String,
    val icon: ImageVector,
    val categoryId: Int?,
    val searchQuery: String?,
    val gradientColors: List<Color>
)
