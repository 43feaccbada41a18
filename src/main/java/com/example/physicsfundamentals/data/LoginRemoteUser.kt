/*
 * Signs a user in through the WordPress login call and turns the reply into a UserAccount inside a
 * Result. On success it installs a session-token provider on WordPressApi for later requests.
 * Errors are returned as Result.failure with a readable message instead of being thrown.
 */
package com.example.physicsfundamentals.data

import com.example.physicsfundamentals.data.auth.UserAccount
import com.example.physicsfundamentals.data.model.LoginRequest
import com.example.physicsfundamentals.data.model.LoginResponse
import com.example.physicsfundamentals.data.network.WordPressApi
import java.util.UUID
import retrofit2.HttpException

internal suspend fun DefaultDataRepository.loginRemoteUserRemote(
    usernameOrEmail: String,
    password: String
): Result<UserAccount> {
    try {
        // The username is trimmed, but the password is sent exactly as typed.
        val response = WordPressApi.service.loginUser(
            LoginRequest(
                username = usernameOrEmail.trim(),
                password = password
            )
        )
        val remoteUser = response.user
        // A success flag alone is not enough; a user object is required too, and a blank server
        // message falls back to the generic text.
        if (!response.success || remoteUser == null) {
            return Result.failure(
                Exception(response.message?.takeIf { it.isNotBlank() } ?: "Invalid username or password.")
            )
        }

        // The sessionToken field wins over token; if neither is present, the account stores an
        // empty session token.
        val currentSession = remoteUser.sessionToken
            ?: remoteUser.token
            ?: ""
        // The id is taken from userIdentifier, then id, then publicId; if none is present, a
        // random UUID is made, so such an account gets a different id on each login.
        val currentUserId = remoteUser.userIdentifier
            ?: remoteUser.id
            ?: remoteUser.publicId
            ?: UUID.randomUUID().toString()

        val user = UserAccount(
            id = currentUserId,
            username = remoteUser.username ?: usernameOrEmail,
            email = remoteUser.email ?: "",
            sessionToken = currentSession
        )
        // The lambda captures this user, so the provider keeps returning its token until another
        // provider is set.
        WordPressApi.setSessionTokenProvider { user.sessionToken }
        return Result.success(user)
    } catch (e: HttpException) {
        val errorBody = e.response()?.errorBody()?.string()
        val parsedMessage = try {
            // The error body is parsed as a LoginResponse to reuse its message field; a body that
            // fails to parse yields null, not a second failure.
            gson.fromJson(errorBody, LoginResponse::class.java)?.message
        } catch (_: Exception) {
            null
        }
        // The message falls back from the server's parsed message, to the HTTP status message, to
        // fixed text.
        return Result.failure(Exception(parsedMessage ?: e.message() ?: "Login failed."))
    } catch (e: Exception) {
        return Result.failure(Exception(e.message ?: "Network error connecting to WordPress."))
    }
}
