/*
 * Builds a UserMetaSyncResponse from loosely shaped JSON by reading each field separately and
 * swallowing parse errors, so a bad field loses at most that field. Each field tries alternative
 * keys in a fixed order. Bookmarks go through extractPosts and labs through extractLabs, which
 * both append to lists owned by deserialize, and deserialize then removes duplicates before
 * building the result.
 */
package com.example.physicsfundamentals.data.model

import com.google.gson.JsonDeserializationContext
import com.google.gson.JsonDeserializer
import com.google.gson.JsonElement
import com.google.gson.JsonParser
import java.lang.reflect.Type

/**
 * Lenient deserializer for UserMetaSyncResponse that accepts several key names and value formats.
 */
class UserMetaSyncResponseDeserializer : JsonDeserializer<UserMetaSyncResponse> {

    override fun deserialize(json: JsonElement?, typeOfT: Type?, context: JsonDeserializationContext): UserMetaSyncResponse {
        // Null or non-object input returns an all-default response, so success is false here,
        // unlike an object that merely lacks the success key.
        if (json == null || json.isJsonNull) return UserMetaSyncResponse()

        if (!json.isJsonObject) return UserMetaSyncResponse()

        val obj = json.asJsonObject

        // 1. Success
        var success = true
        // Success starts true, so a missing key counts as success; strings go through toBoolean,
        // so "TRUE" gives true but "yes" or the number 1 give false.
        try {
            val successElem = obj.get("success")
            if (successElem != null && successElem.isJsonPrimitive) {
                val prim = successElem.asJsonPrimitive
                success = if (prim.isBoolean) prim.asBoolean else prim.asString.toBoolean()
            }
        } catch (_: Exception) {}

        // 2. Message
        var message: String? = null
        try {
            // A number such as 42 comes back as "42"; an object or array leaves message null.
            message = obj.get("message")?.takeIf { it.isJsonPrimitive }?.asString
        } catch (_: Exception) {}

        // 3. User Identifier / Public ID
        var userIdentifier: String? = null
        try {
            // Elvis skips only absent keys: a key present with JSON null stops the chain, fails
            // the primitive check and leaves the identifier null.
            val idElem = obj.get("user_identifier") ?: obj.get("userIdentifier") ?: 
                         obj.get("public_id") ?: obj.get("publicId")
            userIdentifier = idElem?.takeIf { it.isJsonPrimitive }?.asString
        } catch (_: Exception) {}

        // 4. User ID, falling back to the identifier
        var userId: String? = null
        try {
            val uidElem = obj.get("user_id") ?: obj.get("userId")
            // Without a usable user_id or userId, userId copies the identifier, e.g. only
            // public_id "abc" sets both to "abc".
            userId = uidElem?.takeIf { it.isJsonPrimitive }?.asString ?: userIdentifier
        } catch (_: Exception) {}

        // 5. Bookmarks (recursive search)
        val bookmarks = mutableListOf<WPPost>()
        val bookmarksElem = obj.get("saved_blogs") ?: obj.get("savedBlogs") ?: 
                            obj.get("bookmarked_posts") ?: obj.get("bookmarks") ?: obj.get("saved_posts")
        extractPosts(context, bookmarks, bookmarksElem)

        // 6. Active Labs
        val labs = mutableListOf<String>()
        val labsElem = obj.get("active_labs") ?: obj.get("activeLabs") ?: obj.get("launched_lab_modules")
        extractLabs(labs, labsElem)

        // Deduplicate bookmarks by ID
        val uniqueBookmarks = bookmarks.distinctBy { it.id }
        // Both distinct calls keep the first occurrence, so order is preserved and a post reached
        // twice keeps its first form.
        val uniqueLabs = labs.distinct()

        return UserMetaSyncResponse(
            success = success,
            message = message,
            userId = userId,
            userIdentifier = userIdentifier,
            savedBlogs = uniqueBookmarks,
            activeLabs = uniqueLabs
        )
    }

    /**
     * Appends every post found in elem, recursing into objects and JSON text; an exception ends
     * only the current call, keeping posts already appended.
     */
    private fun extractPosts(context: JsonDeserializationContext, list: MutableList<WPPost>, elem: JsonElement?) {
        if (elem == null || elem.isJsonNull) return
        try {
            if (elem.isJsonArray) {
                elem.asJsonArray.forEach { item ->
                    if (item.isJsonObject) {
                        // Try standard parsing first
                        val post = try { context.deserialize<WPPost>(item, WPPost::class.java) } catch (_: Exception) { null }
                        // Only a positive id counts; otherwise the post is rebuilt by hand from
                        // its id and title.
                        if (post != null && post.id > 0) {
                            list.add(post)
                        } else {
                            // Fall back to manual safe construction
                            val obj = item.asJsonObject
                            // A missing or unreadable id becomes 0, so the item is skipped.
                            val id = try { obj.get("id")?.takeIf { it.isJsonPrimitive }?.asInt } catch (_: Exception) { null } ?: 0
                            if (id > 0) {
                                val titleStr = obj.get("title")?.let {
                                    // Title may be an object holding rendered text or a plain
                                    // value; an object without rendered gives an empty title.
                                    val realTitle = if (it.isJsonObject) it.asJsonObject.get("rendered") else it
                                    realTitle?.asString ?: ""
                                } ?: ""
                                
                                list.add(
                                    WPPost(
                                        id = id,
                                        link = "https://learning-portal.example/?p=$id",
                                        title = RenderedText(rendered = titleStr)
                                    )
                                )
                            }
                        }
                    } else if (item.isJsonPrimitive) {
                        // Could be post ID (e.g. 21)
                        val idStr = item.asString
                        // A bare id such as 21 or "21" becomes a post with a generated link and
                        // empty title; zero, negatives and non-numbers are dropped.
                        val idVal = idStr.toIntOrNull()
                        if (idVal != null && idVal > 0) {
                            list.add(
                                WPPost(
                                    id = idVal,
                                    link = "https://learning-portal.example/?p=$idVal",
                                    title = RenderedText(rendered = "")
                                )
                            )
                        }
                    }
                }
            } else if (elem.isJsonPrimitive) {
                val textVal = elem.asString.trim()
                // Text that looks like JSON is parsed and fed back in, so "[21, 34]" stored as a
                // string yields posts 21 and 34.
                if (textVal.startsWith("[") || textVal.startsWith("{")) {
                    val parsed = JsonParser.parseString(textVal)
                    extractPosts(context, list, parsed)
                } else {
                    val idVal = textVal.toIntOrNull()
                    if (idVal != null && idVal > 0) {
                        list.add(
                            WPPost(
                                id = idVal,
                                link = "https://learning-portal.example/?p=$idVal",
                                title = RenderedText(rendered = "")
                            )
                        )
                    }
                }
            } else if (elem.isJsonObject) {
                val dataObj = elem.asJsonObject
                // If this object is itself a post object
                if (dataObj.has("id") && dataObj.get("id").isJsonPrimitive) {
                    val post = try { context.deserialize<WPPost>(dataObj, WPPost::class.java) } catch (_: Exception) { null }
                    if (post != null && post.id > 0) {
                        list.add(post)
                    }
                } else {
                    // Any other object is a container whose values are all searched, so {"a":[21]}
                    // yields post 21.
                    dataObj.entrySet().forEach { entry ->
                        extractPosts(context, list, entry.value)
                    }
                }
            }
        } catch (_: Exception) {}
    }

    /**
     * Collects lab names from an array of primitives, a single string, or a string holding a JSON
     * array; other shapes add nothing.
     */
    private fun extractLabs(list: MutableList<String>, elem: JsonElement?) {
        if (elem == null || elem.isJsonNull) return
        try {
            if (elem.isJsonArray) {
                elem.asJsonArray.forEach { item ->
                    if (item.isJsonPrimitive) {
                        // Numbers become text, e.g. 3 becomes "3"; blank strings inside an array
                        // are kept.
                        list.add(item.asString)
                    }
                }
            } else if (elem.isJsonPrimitive) {
                val textVal = elem.asString.trim()
                // Only text starting with [ is reparsed; a plain name is added trimmed, and blank
                // text is skipped.
                if (textVal.startsWith("[")) {
                    val parsed = JsonParser.parseString(textVal)
                    extractLabs(list, parsed)
                } else if (textVal.isNotBlank()) {
                    list.add(textVal)
                }
            }
        } catch (_: Exception) {}
    }
}
