/*
 * Turns loosely shaped post JSON into a WPPost without letting one bad field fail the whole parse.
 * Null input and bare primitives are handled first. For an object, each field is read in its own
 * try block, trying alternate key names in order; a field keeps its default when its value is
 * missing, of the wrong kind, or throws. The id is resolved before the link because a missing link
 * is rebuilt from that id. Nested featured-image and embedded data go back to Gson through the
 * context.
 */
package com.example.physicsfundamentals.data.model

import com.google.gson.JsonDeserializationContext
import com.google.gson.JsonDeserializer
import com.google.gson.JsonElement
import java.lang.reflect.Type

/**
 * Registered for WPPost in createResilientGson, so it replaces Gson's reflective mapping, and the
 * SerializedName keys on WPPost are not used for parsing.
 */
class WPPostDeserializer : JsonDeserializer<WPPost> {
    override fun deserialize(
        json: JsonElement?,
        typeOfT: Type?,
        context: JsonDeserializationContext
    ): WPPost {
        // A JSON null or absent element yields the all-default post rather than null, so callers
        // get a non-null object.
        if (json == null || json.isJsonNull) {
            return WPPost()
        }
        
        // A bare primitive is treated as the post ID
        if (!json.isJsonObject) {
            // A number or string such as 17 or "17" becomes id 17 with an id-based link. A
            // non-numeric string or a boolean such as true gives id 0 and an empty link, as does
            // any value that asString rejects.
            var parsedId = 0
            try {
                val str = json.asString
                parsedId = str.toIntOrNull() ?: 0
            } catch (e: Exception) {
                // Not a valid string conversion
            }
            val parsedLink = if (parsedId > 0) "https://blog.example/?p=$parsedId" else ""
            return WPPost(
                id = parsedId,
                link = parsedLink,
                title = RenderedText("")
            )
        }
        
        val obj = json.asJsonObject

        // 1. Resolve ID
        var parsedId = 0
        try {
            // The first key present wins, even when its value is JSON null or an object. So {"id":
            // null, "ID": 5} ends with id 0; later keys are tried only when earlier ones are
            // absent.
            val idElement = obj.get("id") ?: obj.get("ID") ?: obj.get("post_id") ?: obj.get("postId") ?: obj.get("blog_id") ?: obj.get("blogId")
            if (idElement != null && idElement.isJsonPrimitive) {
                // asInt also accepts numeric strings such as "42". A non-numeric string throws,
                // the catch swallows it, and the id stays 0.
                parsedId = idElement.asInt
            }
        } catch (e: Exception) {}

        // 2. Resolve Date
        var parsedDate: String? = null
        try {
            val dateElement = obj.get("date")
            if (dateElement != null && dateElement.isJsonPrimitive) {
                parsedDate = dateElement.asString
            }
        } catch (e: Exception) {}

        // 3. Resolve Slug
        var parsedSlug: String? = null
        try {
            val slugElement = obj.get("slug")
            if (slugElement != null && slugElement.isJsonPrimitive) {
                parsedSlug = slugElement.asString
            }
        } catch (e: Exception) {}

        // 4. Resolve Link
        var parsedLink = ""
        try {
            val linkElement = obj.get("link") ?: obj.get("url") ?: obj.get("launchUrl") ?: obj.get("permalink") ?: obj.get("guid")
            // An object value is read through its rendered field; when that field is absent, the
            // link falls back to the id-based address.
            if (linkElement != null && linkElement.isJsonObject) {
                parsedLink = linkElement.asJsonObject.get("rendered")?.asString ?: (if (parsedId > 0) "https://blog.example/?p=$parsedId" else "")
            } else if (linkElement != null && linkElement.isJsonPrimitive) {
                parsedLink = linkElement.asString
            } else {
                parsedLink = if (parsedId > 0) "https://blog.example/?p=$parsedId" else ""
            }
        } catch (e: Exception) {
            // Any failure while reading the link, such as a JSON null rendered value, falls back
            // exactly as a missing link does.
            parsedLink = if (parsedId > 0) "https://blog.example/?p=$parsedId" else ""
        }

        // 5. Resolve Title
        var parsedTitle = RenderedText("")
        try {
            val titleElement = obj.get("title") ?: obj.get("post_title") ?: obj.get("name") ?: obj.get("heading")
            if (titleElement != null && titleElement.isJsonObject) {
                // Title objects are read through rendered, then title, then text; an object with
                // none of these gives an empty title.
                val text = titleElement.asJsonObject.get("rendered")?.asString 
                    ?: titleElement.asJsonObject.get("title")?.asString
                    ?: titleElement.asJsonObject.get("text")?.asString 
                    ?: ""
                parsedTitle = RenderedText(text)
            } else if (titleElement != null && titleElement.isJsonPrimitive) {
                parsedTitle = RenderedText(titleElement.asString)
            }
        } catch (e: Exception) {}

        // 6. Resolve Content
        var parsedContent: RenderedText? = null
        try {
            // "text" is an alternate key here, so a post whose only body field is text gets it as
            // content. A content object without rendered gives empty content rather than null.
            val contentElement = obj.get("content") ?: obj.get("post_content") ?: obj.get("body") ?: obj.get("html") ?: obj.get("text")
            if (contentElement != null && contentElement.isJsonObject) {
                parsedContent = RenderedText(contentElement.asJsonObject.get("rendered")?.asString ?: "")
            } else if (contentElement != null && contentElement.isJsonPrimitive) {
                parsedContent = RenderedText(contentElement.asString)
            }
        } catch (e: Exception) {}

        // 7. Resolve Excerpt
        var parsedExcerpt: RenderedText? = null
        try {
            val excerptElement = obj.get("excerpt") ?: obj.get("post_excerpt") ?: obj.get("description") ?: obj.get("summary")
            if (excerptElement != null && excerptElement.isJsonObject) {
                parsedExcerpt = RenderedText(excerptElement.asJsonObject.get("rendered")?.asString ?: "")
            } else if (excerptElement != null && excerptElement.isJsonPrimitive) {
                parsedExcerpt = RenderedText(excerptElement.asString)
            }
        } catch (e: Exception) {}

        // 8. Resolve Categories
        var parsedCategories: List<Int>? = null
        try {
            val catElement = obj.get("categories")
            if (catElement != null && catElement.isJsonArray) {
                // One element such as "abc" makes asInt throw, which abandons the whole list and
                // leaves categories null. Nested arrays and objects are dropped, and numeric
                // strings such as "3" become 3.
                parsedCategories = catElement.asJsonArray.mapNotNull { 
                    if (it.isJsonPrimitive) it.asInt else null 
                }
            }
        } catch (e: Exception) {}

        // 9. Resolve Featured Media ID
        var parsedFeaturedMedia: Int? = null
        try {
            val mediaElement = obj.get("featured_media")
            // Boolean values are excluded, so a featured_media of false stays null instead of
            // reaching asInt.
            if (mediaElement != null && mediaElement.isJsonPrimitive && !mediaElement.asJsonPrimitive.isBoolean) {
                parsedFeaturedMedia = mediaElement.asInt
            }
        } catch (e: Exception) {}

        // 10. Resolve Featured Image Src
        var parsedFeaturedSrc: FeaturedImageSrc? = null
        try {
            val srcElement = obj.get("uagb_featured_image_src")
            // A missing key passes null here; that, or a nested parse that throws, leaves the
            // field null, which imageUrl then skips.
            parsedFeaturedSrc = context.deserialize(srcElement, FeaturedImageSrc::class.java)
        } catch (e: Exception) {}

        // 11. Resolve Embedded payloads
        var parsedEmbedded: WPEmbedded? = null
        try {
            val embeddedElement = obj.get("_embedded")
            parsedEmbedded = context.deserialize(embeddedElement, WPEmbedded::class.java)
        } catch (e: Exception) {}

        // 12. Resolve custom image URL fields
        var parsedDirectImageUrl: String? = null
        try {
            // These keys feed the private directImageUrl that imageUrl checks first. "thumbnail"
            // is tried here while "thumbnailUrl" goes below, so a post with both keeps them in
            // separate fields.
            val imgElement = obj.get("imageUrl") ?: obj.get("image_url") ?: obj.get("image") ?: obj.get("thumbnail")
            if (imgElement != null && imgElement.isJsonPrimitive) {
                parsedDirectImageUrl = imgElement.asString
            }
        } catch (e: Exception) {}

        var parsedAltImageUrl: String? = null
        try {
            val altImgElement = obj.get("featured_image_url") ?: obj.get("thumbnailUrl")
            if (altImgElement != null && altImgElement.isJsonPrimitive) {
                parsedAltImageUrl = altImgElement.asString
            }
        } catch (e: Exception) {}

        // Each local default above matches WPPost's own constructor default, so an object with no
        // recognised keys equals WPPost().
        return WPPost(
            id = parsedId,
            date = parsedDate,
            slug = parsedSlug,
            link = parsedLink,
            title = parsedTitle,
            content = parsedContent,
            excerpt = parsedExcerpt,
            categories = parsedCategories,
            featuredMedia = parsedFeaturedMedia,
            featuredImageSrc = parsedFeaturedSrc,
            embedded = parsedEmbedded,
            directImageUrl = parsedDirectImageUrl,
            altImageUrl = parsedAltImageUrl
        )
    }
}
