/*
 * Holds the "large" and "full" source lists of a featured image, each nullable.
 */
package com.example.physicsfundamentals.data.model

import com.google.gson.annotations.SerializedName

/**
 * Elements are typed Any, so each list keeps whatever mix of JSON values it is given.
 */
data class FeaturedImageSrc(
    @SerializedName("large") val large: List<Any>? = null,
    @SerializedName("full") val full: List<Any>? = null
)
