/*
 * Loads one page of recent posts over REST, passes them to cachePosts, then returns that same
 * list.
 */
package com.example.physicsfundamentals.data

import com.example.physicsfundamentals.data.model.WPPost
import com.example.physicsfundamentals.data.network.WordPressApi

/**
 * Fetches recent blog posts from the REST API.
 */
suspend fun loadRecentPosts(page: Int, perPage: Int, repository: DefaultDataRepository): List<WPPost> {
    // Errors are not caught here, so a failed request reaches the caller and skips caching.
    val posts = WordPressApi.service.getPosts(page = page, perPage = perPage)
    repository.cachePosts(posts)
    return posts
}
