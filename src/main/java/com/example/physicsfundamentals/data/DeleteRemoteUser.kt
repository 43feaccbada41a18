/*
 * Asks the WordPress API to delete an account and, on success, removes the local bookmark files,
 * the related preference keys and the repository's in-memory bookmark, saved-blog and lab-module
 * values. Each outcome becomes a Result: success carries the server message or a default text.
 * Every failure carries a message from the response, the HTTP error body or the exception.
 */
package com.example.physicsfundamentals.data

import com.example.physicsfundamentals.data.model.DeleteAccountRequest
import com.example.physicsfundamentals.data.model.DeleteAccountResponse
import com.example.physicsfundamentals.data.network.WordPressApi
import retrofit2.HttpException

suspend fun deleteRemoteUserRemote(
    repository: DefaultDataRepository,
    userId: String?,
    username: String?,
    email: String?
): Result<String> {
    return try {
        // userId fills both of the request's first two arguments; username and email are trimmed,
        // and nulls pass through unchanged.
        val response = WordPressApi.service.deleteAccount(
            DeleteAccountRequest(
                userId,
                userId,
                username?.trim(),
                email?.trim()
            )
        )

        if (response.success) {
            // Cleanup errors are only printed, so a confirmed remote deletion still returns
            // success even if some local data remains.
            try {
                if (repository.bookmarkFile.exists()) repository.bookmarkFile.delete()
                if (repository.bookmarkFileV2.exists()) repository.bookmarkFileV2.delete()
                repository.prefs.edit()
                    .remove("cached_saved_blogs_backup")
                    .remove("saved_blog_ids")
                    .remove("bookmarked_post_ids")
                    .remove("saved_posts")
                    .remove("saved_post_ids")
                    .remove("launched_lab_modules")
                    .apply()
                repository._bookmarkedPosts.value = emptyList()
                repository._savedBlogIds.value = emptySet()
                repository._launchedLabModules.value = emptySet()
            } catch (e: Exception) {
                e.printStackTrace()
            }
            Result.success(response.message.ifBlank { "Account permanently deleted." })
        } else {
            Result.failure(Exception(response.message.ifBlank { "Failed to delete account." }))
        }
    } catch (e: HttpException) {
        // The error body is parsed as a DeleteAccountResponse to reuse its message. A parse
        // failure or null message falls back to the HTTP status message, then to a default text.
        val raw = e.response()?.errorBody()?.string()
        val msg = try {
            repository.gson.fromJson(raw, DeleteAccountResponse::class.java)?.message
        } catch (_: Exception) { null } ?: e.message() ?: "Failed to delete account."
        Result.failure(Exception(msg))
    } catch (e: Exception) {
        Result.failure(Exception(e.message ?: "Network error deleting account."))
    }
}
