/*
 * Builds the simulators, games, calculators and quizzes lists from the modules endpoint, the labs
 * catalog, or the bundled InteractiveData lists. Module launch URLs are sanitized, and items left
 * with a blank URL are dropped. Labs items are sorted into categories by a path segment in their
 * launch URL. Quizzes come only from the modules response, and they become an empty list when that
 * request throws.
 */
package com.example.physicsfundamentals.data

import com.example.physicsfundamentals.data.model.InteractiveData
import com.example.physicsfundamentals.data.model.UnifiedModulesResponse
import com.example.physicsfundamentals.data.network.WordPressApi

/**
 * Fetches the unified modules from WordPressApi.
 * Falls back to the labs catalog when the modules come back empty or the
 * request fails, and to the bundled InteractiveData lists when that fails too.
 */
internal suspend fun loadUnifiedModules(): UnifiedModulesResponse {
    return try {
        val modulesResponse = WordPressApi.service.getUnifiedModules()
        // A null list stays null, so it can reach the returned response when another category has
        // items.
        val modulesSimulators = modulesResponse.simulators
            ?.map {
                it.copy(launchUrl = InteractiveData.sanitizeLaunchUrl(it.launchUrl))
            }
            ?.filter { it.launchUrl.isNotBlank() }
        val modulesGames = modulesResponse.games
            ?.map {
                it.copy(launchUrl = InteractiveData.sanitizeLaunchUrl(it.launchUrl))
            }
            ?.filter { it.launchUrl.isNotBlank() }
        val modulesCalculators = modulesResponse.calculators
            ?.map {
                it.copy(launchUrl = InteractiveData.sanitizeLaunchUrl(it.launchUrl))
            }
            ?.filter { it.launchUrl.isNotBlank() }
        // Quizzes skip the URL sanitizing and blank filtering applied to the other three lists.
        val modulesQuizzes = modulesResponse.quizzes

        // Fallback to labs catalog if modules endpoint is empty or missing.
        if (modulesSimulators.isNullOrEmpty() && modulesGames.isNullOrEmpty() && modulesCalculators.isNullOrEmpty()) {
            // If this call throws, control jumps to the outer catch, which requests the labs
            // catalog a second time.
            val labs = WordPressApi.service.getLabsCatalog().labs.orEmpty().map { it.toInteractiveItem() }
            // Categories are plain substring matches. An item whose URL has none of the three
            // segments is dropped, and a URL such as /simulator/game/x lands in both simulators
            // and games.
            val labsSimulators = labs.filter { it.launchUrl.contains("/simulator/") }
            val labsGames = labs.filter { it.launchUrl.contains("/game/") }
            val labsCalculators = labs.filter { it.launchUrl.contains("/calculator/") }
            // Each empty category is replaced on its own. For example, labs with 2 simulators and
            // 0 games give those 2 simulators plus the bundled games.
            UnifiedModulesResponse(
                simulators = labsSimulators.ifEmpty { InteractiveData.simulators },
                games = labsGames.ifEmpty { InteractiveData.games },
                calculators = labsCalculators.ifEmpty { InteractiveData.calculators },
                quizzes = modulesQuizzes
            )
        } else {
            UnifiedModulesResponse(
                simulators = modulesSimulators,
                games = modulesGames,
                calculators = modulesCalculators,
                quizzes = modulesQuizzes
            )
        }
    } catch (e: Exception) {
        // This branch is reached when the modules call or its labs fallback throws.
        try {
            val labs = WordPressApi.service.getLabsCatalog().labs.orEmpty().map { it.toInteractiveItem() }
            val labsSimulators = labs.filter { it.launchUrl.contains("/simulator/") }
            val labsGames = labs.filter { it.launchUrl.contains("/game/") }
            val labsCalculators = labs.filter { it.launchUrl.contains("/calculator/") }
            UnifiedModulesResponse(
                simulators = labsSimulators.ifEmpty { InteractiveData.simulators },
                games = labsGames.ifEmpty { InteractiveData.games },
                calculators = labsCalculators.ifEmpty { InteractiveData.calculators },
                quizzes = emptyList()
            )
        } catch (_: Exception) {
            // This is the last resort: all three tool lists are bundled, and quizzes are empty.
            UnifiedModulesResponse(
                simulators = InteractiveData.simulators,
                games = InteractiveData.games,
                calculators = InteractiveData.calculators,
                quizzes = emptyList()
            )
        }
    }
}
