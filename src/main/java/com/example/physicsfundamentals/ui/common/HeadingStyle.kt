package com.example.physicsfundamentals.ui.common

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.TextUnit

/** Groups visual style properties together for each heading level. */
private data class HeadingStyle(
    val color: Color,
    val fontSize: TextUnit,
    val fontWeight: FontWeight,
    val hasBottomBorder: Boolean,
    val topSpacingDp: Int
)
