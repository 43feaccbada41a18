/*
 * Pulls the user's saved posts and launched lab modules from the server and merges them into the
 * repository's in-memory state and storage. On a successful response, each saved post is checked
 * against the local post cache and the chosen copies are published to _bookmarkedPosts and saved.
 * Posts still missing a body or title are then refetched one by one in a background coroutine. Lab
 * entries are mapped to launch URLs and written both to _launchedLabModules and to prefs. Any
 * exception, or a response without success, yields null.
 */
package com.example.physicsfundamentals.data

import android.util.Log
import com.example.physicsfundamentals.data.model.InteractiveData
import com.example.physicsfundamentals.data.model.UserMetaSyncResponse
import com.example.physicsfundamentals.data.network.WordPressApi
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

internal suspend fun DefaultDataRepository.fetchUserMetaRemote(
    userId: String?,
    username: String?,
    email: String?
): UserMetaSyncResponse? {
    // With no identifier at all, the server is never called and null is returned.
    if (userId.isNullOrBlank() && username.isNullOrBlank() && email.isNullOrBlank()) return null
    
    return try {
        // The user id is sent both as userId and as input, username and email are trimmed, and the
        // current time is sent as the timestamp.
        val freshMeta = WordPressApi.service.getUserMeta(
            userId = userId,
            input = userId,
            username = username?.trim(),
            email = email?.trim(),
            timestamp = System.currentTimeMillis()
        )
        
        if (freshMeta.success) {
            val rawServerPosts = freshMeta.savedBlogs
            val freshLabs = freshMeta.activeLabs

            Log.d("SAVED_BLOG_DEBUG", "SERVER RESPONSE SAVED BLOG COUNT = ${rawServerPosts?.size ?: 0}")

            if (rawServerPosts != null) {
                // For each server post with a positive id, the first match wins: a server post
                // with a body, a cached post with a body, a server post with a title, a cached
                // post with a title, and otherwise the server post. For example, an empty server
                // body with a non-blank cached body yields the cached post.
                val resolvedPosts = rawServerPosts.mapNotNull { serverPost ->
                    if (serverPost.id <= 0) return@mapNotNull null
                    val cachedPost = getCachedPost(serverPost.id)
                    val serverContent = serverPost.content?.rendered.orEmpty()
                    val cachedContent = cachedPost?.content?.rendered
                    
                    if (serverContent.isNotBlank()) {
                        serverPost
                    } else if (cachedPost != null && cachedContent?.isNotBlank() == true) {
                        cachedPost
                    } else if (serverPost.title.rendered.isNotBlank()) {
                        serverPost
                    } else if (cachedPost != null && cachedPost.title.rendered.isNotBlank()) {
                        cachedPost
                    } else {
                        serverPost
                    }
                }.distinctBy { it.id }.filter { it.id > 0 }

                // A null savedBlogs leaves the local bookmarks untouched, while an empty list
                // clears them.
                _bookmarkedPosts.value = resolvedPosts
                saveBookmarks(resolvedPosts)
                Log.d("SAVED_BLOG_DEBUG", "CLOUD SYNC APPLIED: SAVED BLOG COUNT = ${resolvedPosts.size}")
            }
            
            isCloudMetaLoadedFromServer = true

            val localPostsNeedingFetch = _bookmarkedPosts.value.filter { localPost ->
                localPost.content == null || 
                localPost.content?.rendered.isNullOrBlank() || 
                localPost.title.rendered.isNullOrBlank()
            }
            
            if (localPostsNeedingFetch.isNotEmpty()) {
                // This coroutine is not awaited, so the function returns before these refreshes
                // finish; posts are fetched one at a time.
                CoroutineScope(Dispatchers.IO).launch {
                    localPostsNeedingFetch.forEach { localPost ->
                        try {
                            val wpPost = getPostById(localPost.id)
                            if (wpPost != null && wpPost.id > 0) {
                                // The list is read again for each post so that changes made in the
                                // meantime survive, and a post removed in between is skipped.
                                val currentList = _bookmarkedPosts.value.toMutableList()
                                val idx = currentList.indexOfFirst { it.id == localPost.id }
                                if (idx >= 0) {
                                    currentList[idx] = wpPost
                                    _bookmarkedPosts.value = currentList
                                    saveBookmarks(currentList)
                                }
                            }
                        } catch (e: Exception) {
                            // a failed refresh leaves the stored post in place
                        }
                    }
                }
            }
            
            if (freshLabs != null) {
                val mappedLabs = freshLabs.map {
                    // Entries with no canonical item are kept only if they start with the lab URL
                    // prefix; all others become null and are dropped.
                    InteractiveData.resolveCanonicalItem(it)?.launchUrl ?: if (it.startsWith("https://learnlab.example/")) it else null
                }
                val validLabs = mappedLabs.filterNotNull().filter { it.isNotBlank() }.toSet()
                _launchedLabModules.value = validLabs
                prefs.edit().putStringSet("launched_lab_modules", validLabs).apply()
                Log.d("LAB_SYNC_DEBUG", "CLOUD SYNC APPLIED: LAB COUNT = ${validLabs.size}")
            }
        }
        if (freshMeta.success) freshMeta else null
    } catch(e: Exception) { 
        Log.e("SAVED_BLOG_DEBUG", "Error in fetchUserMetaFromCloud: ${e.message}")
        null 
    }
}
