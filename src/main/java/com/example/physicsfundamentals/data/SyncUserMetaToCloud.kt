/*
 * Uploads the user's profile, saved blogs and active labs to the WordPress backend in one suspend
 * call and reports whether it succeeded. It builds a UserMetaSyncRequest from the arguments, logs
 * the lab count, and returns the server's success flag. Empty lists are sent as explicit clears
 * only when the call comes from a deliberate user action.
 */
package com.example.physicsfundamentals.data

import android.util.Log

import com.example.physicsfundamentals.data.model.UserMetaSyncRequest
import com.example.physicsfundamentals.data.model.WPPost
import com.example.physicsfundamentals.data.network.WordPressApi

// ======================================
// Upload the user's data to the cloud
// ======================================
suspend fun syncUserMetaRemote(
    userId: String?,
    username: String?,
    email: String?,
    savedBlogs: List<WPPost>?,
    isExplicitUserAction: Boolean = false,
    activeLabs: Set<String>? = null,
    removedBlogIds: List<Int>? = null,
    removedLabUrls: List<String>? = null
): Boolean {
    // With no user id, username or email there is nothing to key the upload to, so it returns
    // false without a network call.
    if (userId.isNullOrBlank() && username.isNullOrBlank() && email.isNullOrBlank()) {
        return false
    }

    return try {
        // ==========================================
        // CLOUD SYNC SHIELDS: Auto-Wipe Prevention
        // ==========================================

        // Detect if this is a deliberate user action to empty lists
        val isEmptyBlogs = savedBlogs?.isEmpty() == true && isExplicitUserAction
        // A null list never counts as a clear; only a non-null, empty list sent with
        // isExplicitUserAction true does.
        val isEmptyLabs = activeLabs?.isEmpty() == true && isExplicitUserAction

        // Lock explicit backend action
        val actionMode = if (isExplicitUserAction) "replace" else null

        // The user id fills both userId and userIdentifier, and blogs with an id of zero or less
        // are dropped before upload.
        val request = UserMetaSyncRequest(
            userId = userId,
            userIdentifier = userId,

            username = username?.trim(),
            email = email?.trim(),
            savedBlogs = savedBlogs?.filter { it.id > 0 },
            activeLabs = activeLabs?.toList(),

            isExplicitClearBlogs = isEmptyBlogs,
            isExplicitClearLabs = isEmptyLabs,
            removedBlogIds = removedBlogIds,
            removedLabUrls = removedLabUrls,

            isExplicitUserAction = isExplicitUserAction,

            syncMode = actionMode
        )

        // A lab count of -1 in the log means activeLabs was null, not empty.
        Log.d(
            "LAB_SYNC_DEBUG",
            "UPLOAD LAB COUNT = ${activeLabs?.size ?: -1}, explicitClearLabs=$isEmptyLabs, removedLabUrls=$removedLabUrls"
        )

        // Any exception thrown while building or sending the request ends in the catch below and
        // yields false.
        val response = WordPressApi.service.syncUserMeta(request)
        response.success

    } catch (e: Exception) {
        false
    }
}
