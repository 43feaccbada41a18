/*
 * Wraps a media item's "source_url", which is null when the key is omitted.
 */
package com.example.physicsfundamentals.data.model

import com.google.gson.annotations.SerializedName

data class WPMediaItem(
    @SerializedName("source_url")
    val sourceUrl: String? = null
)
