package com.example.physicsfundamentals.data.model

import com.google.gson.annotations.SerializedName

/**
 * One notice from the site. type names the content kind (blog, simulator, game, calculator,
 * quiz); targetId is the post to open, targetUrl the lab or page. isRead is local state only.
 */
data class AppNotification(
    @SerializedName("id") val id: Long = 0L,
    @SerializedName("title") val title: String = "",
    @SerializedName("message") val message: String = "",
    @SerializedName("type") val type: String = "",
    @SerializedName("target_id") val targetId: Int? = null,
    @SerializedName("target_url") val targetUrl: String? = null,
    @SerializedName("created_at") val createdAt: String = "",
    @SerializedName("is_read") val isRead: Boolean = false
)
