package com.example.physicsfundamentals.data

import com.example.physicsfundamentals.data.model.WPPost
import com.example.physicsfundamentals.data.network.WordPressApi

/**
 * שולף פוסטים לפי קטגוריה (Category ID)
 * ושומר אותם ב-Cache מקומי.
 */
suspend fun DefaultDataRepository.loadPostsByCategory(
    categoryId: Int,
    page: Int,
    perPage: Int
): List<WPPost> {
    // 1) שולפים מ-API
    val posts = WordPressApi.service.getPostsByCategory(
        categoryId = categoryId,
        page = page,
        perPage = perPage
    )

    // 2) שומרים את הפוסטים ב-Cache
    cachePosts(posts)

    // API errors are not caught here. They reach the caller, and cachePosts runs only after a
    // successful fetch.
    return posts
}
