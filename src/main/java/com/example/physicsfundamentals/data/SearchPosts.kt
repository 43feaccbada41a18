/*
 * Fetches one page of posts matching the query on the IO dispatcher, caches them in the
 * repository, then returns that same list.
 */
package com.example.physicsfundamentals.data

import com.example.physicsfundamentals.data.model.WPPost
import com.example.physicsfundamentals.data.network.WordPressApi
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun DefaultDataRepository.searchPostsRemote(query: String, page: Int, perPage: Int): List<WPPost> = withContext(Dispatchers.IO) {
    val posts = WordPressApi.service.searchPosts(query, page, perPage)
    cachePosts(posts)
    posts
}
