/*
 * Defines a closed set of content block kinds, each holding its raw text or data. Several kinds
 * also carry an optional styled AnnotatedString next to the plain text, which defaults to null.
 */
package com.example.physicsfundamentals.ui.common

import androidx.compose.ui.text.AnnotatedString

/**
 * Represents a single parsed block of content from the markdown file.
 */
sealed class ContentBlock {
    data class Heading(val level: Int, val text: String, val formattedText: AnnotatedString? = null) : ContentBlock()
    data class Paragraph(val text: String, val formattedText: AnnotatedString? = null) : ContentBlock()
    data class CodeBlock(val code: String, val language: String? = null) : ContentBlock()
    data class BlockQuote(val text: String, val formattedText: AnnotatedString? = null) : ContentBlock()
    data class ListItem(val number: Int?, val text: String, val formattedText: AnnotatedString? = null) : ContentBlock()
    data class ImageBlock(val url: String, val caption: String? = null) : ContentBlock()
    data class MathBlock(val latex: String) : ContentBlock()
    /**
     * formattedRows defaults to an empty list, and nothing ties its size to rows.
     */
    data class TableBlock(val headers: List<String>, val rows: List<List<String>>, val formattedRows: List<List<androidx.compose.ui.text.AnnotatedString>> = emptyList()) : ContentBlock()
    /**
     * A singleton with no data, so every divider is the same instance.
     */
    object DividerBlock : ContentBlock()
}
