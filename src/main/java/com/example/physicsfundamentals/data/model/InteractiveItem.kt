package com.example.physicsfundamentals.data.model

/**
 * Unified data model for all platform interactive components (Simulators, Games, Calculators).
 */
data class InteractiveItem(
    val id: String,
    val title: String,
    val description: String,
    val imageUrl: String,
    val category: String,
    val launchUrl: String
)
