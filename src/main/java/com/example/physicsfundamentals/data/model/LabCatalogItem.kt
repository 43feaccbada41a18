/*
 * Holds one lab catalog entry, with defaults for absent fields, and converts it into an
 * InteractiveItem.
 */
package com.example.physicsfundamentals.data.model

data class LabCatalogItem(
    val id: String = "",
    val title: String = "",
    val category: String = "Simulators",
    val desc: String = "",
    val url: String = "",
    val image_url: String = "",
    val thumbnail: String = "",
    val featured: Boolean = false
) {
    fun toInteractiveItem(): InteractiveItem {
        // Checks run in order, so category "Game Calc" takes the game branch, where title "Simple
        // Pendulum" gives Oscillations; every other case gives Mechanics.
        val mappedSubject = when {
            category.contains("game", ignoreCase = true) -> {
                if (title.contains("pendulum", ignoreCase = true)) "Oscillations" else "Mechanics"
            }
            category.contains("calc", ignoreCase = true) -> "Mechanics"
            else -> "Mechanics"
        }
        // A blank image_url falls back to thumbnail, then to a fixed logo.
        val resolvedImage = image_url.ifBlank { thumbnail }.ifBlank {
            "https://learning-portal.example/wp-content/uploads/2026/08/App-Logo.jpg"
        }
        return InteractiveItem(
            id = id,
            title = title,
            description = desc,
            imageUrl = resolvedImage,
            category = mappedSubject,
            launchUrl = url
        )
    }
}
