/*
 * Loads one page of simulator posts over REST, passes them to cachePosts, then returns that same
 * list.
 */
package com.example.physicsfundamentals.data

import com.example.physicsfundamentals.data.model.WPPost
import com.example.physicsfundamentals.data.network.WordPressApi

/**
 * Fetches simulators from the REST API.
 */
suspend fun loadSimulators(page: Int, perPage: Int, repository: DefaultDataRepository): List<WPPost> {
    // Any exception from this request goes to the caller before cachePosts runs.
    val posts = WordPressApi.service.getSimulators(page = page, perPage = perPage)
    repository.cachePosts(posts)
    return posts
}
