/*
 * Suspending wrapper that forwards HTML, dark flag and scale to parseHtmlToBlocks unchanged.
 */
package com.example.physicsfundamentals.ui.common

internal suspend fun nativeHtmlRendererBlocks(
    htmlContent: String,
    isDark: Boolean,
    scale: Float,
): List<ContentBlock> = parseHtmlToBlocks(htmlContent, isDark = isDark, scale = scale)
