package com.example.physicsfundamentals.data.model

/** Combined response listing the interactive modules */
data class UnifiedModulesResponse(
    val simulators: List<InteractiveItem>? = null,
    val games: List<InteractiveItem>? = null,
    val calculators: List<InteractiveItem>? = null,
    val quizzes: List<InteractiveItem>? = null
)
