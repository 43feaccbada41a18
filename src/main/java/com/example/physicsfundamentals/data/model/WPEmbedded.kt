/*
 * Maps the "wp:featuredmedia" array; the value is null when the key is absent.
 */
package com.example.physicsfundamentals.data.model

import com.google.gson.annotations.SerializedName

data class WPEmbedded(
    @SerializedName("wp:featuredmedia")
    val featuredMedia: List<WPMediaItem>? = null
)
