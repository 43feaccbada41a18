/*
 * Gson-mapped reply to a bookmark action: a success flag, optional status and message, the saved
 * state of one post, and a count with an id list.
 */
package com.example.physicsfundamentals.data.model

import com.google.gson.annotations.SerializedName

/**
 * Every parameter has a default, so absent fields read as false, 0, null or an empty list.
 */
data class BookmarkToggleResponse(
    val success: Boolean = false,
    val status: String? = null,
    @SerializedName("is_saved") val isSaved: Boolean = false,
    @SerializedName("post_id") val postId: Int = 0,
    val count: Int = 0,
    val ids: List<Int> = emptyList(),
    val message: String? = null
)
