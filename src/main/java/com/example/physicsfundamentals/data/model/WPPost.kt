/*
 * Holds one blog post read from WordPress-style JSON, with rendered text, category ids, embedded
 * media and featured-image data. All fields are filled by WPPostDeserializer once
 * createResilientGson registers it. The imageUrl getter then picks one displayable image from up
 * to five of those fields.
 */
package com.example.physicsfundamentals.data.model

import com.google.gson.annotations.SerializedName

/**
 * Every parameter has a default, so WPPost() is a valid empty post (id 0, empty link and title),
 * which the deserializer returns for null JSON. In imageUrl, blank strings are skipped, so
 * directImageUrl "" with altImageUrl "a.jpg" yields "a.jpg". The large and full lists count only
 * when their first entry is a String.
 */
data class WPPost(
    @SerializedName("id")              val id: Int = 0,
    @SerializedName("date")            val date: String? = null,
    @SerializedName("slug")            val slug: String? = null,
    @SerializedName("link")            val link: String = "",
    @SerializedName("title")           val title: RenderedText = RenderedText(""),
    @SerializedName("content")         val content: RenderedText? = null,
    @SerializedName("excerpt")         val excerpt: RenderedText? = null,
    @SerializedName("categories")      val categories: List<Int>? = null,
    @SerializedName("featured_media")  val featuredMedia: Int? = null,
    @SerializedName("uagb_featured_image_src")
    val featuredImageSrc: FeaturedImageSrc? = null,
    @SerializedName("_embedded")       val embedded: WPEmbedded? = null,
    // Raw image URL fields, only read through imageUrl
    @SerializedName("imageUrl")        private val directImageUrl: String? = null,
    @SerializedName("featured_image_url") private val altImageUrl: String? = null
) {
    // First usable image URL from the available sources, in order of preference
    val imageUrl: String?
        get() = directImageUrl?.takeIf { it.isNotBlank() }
            ?: altImageUrl?.takeIf { it.isNotBlank() }
            ?: embedded?.featuredMedia?.firstOrNull()?.sourceUrl?.takeIf { it.isNotBlank() }
            ?: featuredImageSrc?.large?.firstOrNull() as? String
            ?: featuredImageSrc?.full?.firstOrNull() as? String
}
