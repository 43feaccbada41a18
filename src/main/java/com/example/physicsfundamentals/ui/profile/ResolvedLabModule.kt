/*
 * Bundles the display details and canonical url resolved for one lab module.
 */
package com.example.physicsfundamentals.ui.profile

import androidx.compose.ui.graphics.vector.ImageVector

data class ResolvedLabModule(
    val title: String,
    val category: String,
    val icon: ImageVector,
    val canonicalUrl: String
)
