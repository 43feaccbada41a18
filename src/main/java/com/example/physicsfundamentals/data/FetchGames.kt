/*
 * Fetches a page of games, caches them through the repository, then returns them; request failures
 * propagate uncaught.
 */
package com.example.physicsfundamentals.data

import com.example.physicsfundamentals.data.model.WPPost
import com.example.physicsfundamentals.data.network.WordPressApi

suspend fun DefaultDataRepository.loadGames(
    page: Int,
    perPage: Int
): List<WPPost> {
    val games = WordPressApi.service.getGames(page = page, perPage = perPage)
    cachePosts(games)
    return games
}
