/*
 * Fetches one page of calculator posts, stores them in the repository's post cache, then returns
 * them unchanged.
 */
package com.example.physicsfundamentals.data

import com.example.physicsfundamentals.data.model.WPPost
import com.example.physicsfundamentals.data.network.WordPressApi

internal suspend fun DefaultDataRepository.loadCalculators(page: Int, perPage: Int): List<WPPost> {
    val posts = WordPressApi.service.getCalculators(page, perPage)
    cachePosts(posts)
    return posts
}
