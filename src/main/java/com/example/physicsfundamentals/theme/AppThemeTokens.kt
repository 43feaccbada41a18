/*
 * Groups one color per UI role, covering surfaces, text, inputs, status states and the progress
 * bar, into an immutable value, so a whole theme can be passed, compared or varied with copy.
 */
package com.example.physicsfundamentals.theme

import androidx.compose.ui.graphics.Color

data class AppThemeTokens(
    val bodyBackground: Color,
    val cardBackground: Color,
    val primaryText: Color,
    val secondaryText: Color,
    val headingColor: Color,
    val linkColor: Color,
    val buttonBackground: Color,
    val buttonText: Color,
    val iconColor: Color,
    val borderColor: Color,
    val inputBackground: Color,
    val inputText: Color,
    val inputBorder: Color,
    val selectedActive: Color,
    val successColor: Color,
    val errorColor: Color,
    val warningColor: Color,
    val progressBar: Color
)
