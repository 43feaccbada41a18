/*
 * Holds one category's id, name, slug, post count and parent id.
 */
package com.example.physicsfundamentals.data.model

data class WPCategory(
    val id: Int,
    val name: String,
    val slug: String,
    val count: Int,
    val parent: Int
)
