/*
 * Returns the server's category list without caching it; any exception reaches the caller.
 */
package com.example.physicsfundamentals.data

import com.example.physicsfundamentals.data.model.WPCategory
import com.example.physicsfundamentals.data.network.WordPressApi

internal suspend fun loadCategories(): List<WPCategory> {
    return WordPressApi.service.getCategories()
}
