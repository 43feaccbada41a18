package com.example.physicsfundamentals.ui.common

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.sp
import com.example.physicsfundamentals.theme.DarkOnBackground
import com.example.physicsfundamentals.theme.DarkPrimary
import com.example.physicsfundamentals.theme.LightOnBackground
import com.example.physicsfundamentals.theme.LightPrimary

/** Groups visual style properties together for each heading level. */
internal data class HeadingStyle(
    val color: Color,
    val fontSize: TextUnit,
    val fontWeight: FontWeight,
    val hasBottomBorder: Boolean,
    val topSpacingDp: Int
)

/**
 * Style of a heading level at the given text scale. Levels below 1 read as 1 and above 6 as 6;
 * levels 1 and 2 take the accent colour and a bottom border.
 */
internal fun headingStyle(level: Int, isDark: Boolean, scale: Float): HeadingStyle {
    val lvl = level.coerceIn(1, 6)
    val accent = if (isDark) DarkPrimary else LightPrimary
    val plain = if (isDark) DarkOnBackground else LightOnBackground
    val size = listOf(26f, 22f, 19f, 17f, 15f, 14f)[lvl - 1]
    return HeadingStyle(
        color = if (lvl <= 2) accent else plain,
        fontSize = (size * scale).sp,
        fontWeight = if (lvl <= 3) FontWeight.Bold else FontWeight.SemiBold,
        hasBottomBorder = lvl <= 2,
        topSpacingDp = if (lvl <= 2) 24 else 16
    )
}
