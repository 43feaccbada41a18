/*
 * Registers a new account through the WordPress API on the IO dispatcher and returns the outcome
 * as a Result of UserAccount. On success it builds the account from whichever reply fields are
 * present. It then points the API client's session token provider at that account, so later
 * authenticated calls rely on this step. Failures come back as Result.failure with a readable
 * message.
 */
package com.example.physicsfundamentals.data

import com.example.physicsfundamentals.data.auth.UserAccount
import com.example.physicsfundamentals.data.model.RegisterRequest
import com.example.physicsfundamentals.data.model.RegisterResponse
import com.example.physicsfundamentals.data.network.WordPressApi
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import retrofit2.HttpException
import java.util.UUID

suspend fun DefaultDataRepository.registerRemoteUserRemote(
    username: String,
    email: String,
    password: String
): Result<UserAccount> = withContext(Dispatchers.IO) {
    try {
        val response = WordPressApi.service.registerUser(
            RegisterRequest(
                username = username.trim(),
                email = email.trim(),
                password = password,
                displayName = username.trim(),
                nickname = username.trim()
            )
        )

        if (response.success && response.user != null) {
            val user = response.user
            // A missing token becomes the empty string, so the account is still built when neither
            // token field is sent.
            val sessionToken = user.sessionToken ?: user.token ?: ""
            // The id is taken from three reply fields in order, and a random UUID is used only if
            // all three are null.
            val actualId = user.userIdentifier ?: user.id ?: user.publicId ?: UUID.randomUUID().toString()
            val account = UserAccount(
                id = actualId,
                username = user.username ?: username,
                email = user.email ?: email,
                sessionToken = sessionToken
            )
            // The lambda captures this account, so the client reads its token from here on.
            WordPressApi.setSessionTokenProvider { account.sessionToken }
            Result.success(account)
        } else {
            Result.failure(Exception(response.message.takeIf { it.isNotBlank() } ?: "Registration failed. Please verify your details."))
        }
    } catch (e: HttpException) {
        // The error body is parsed as a RegisterResponse to surface the server's own message, and
        // a parse error leaves it null so the status message is used instead.
        val errorJson = e.response()?.errorBody()?.string()
        val parsedMessage = try {
            gson.fromJson(errorJson, RegisterResponse::class.java)?.message
        } catch (ignored: Exception) {
            null
        }
        Result.failure(Exception(parsedMessage ?: e.message() ?: "Registration failed."))
    } catch (e: Exception) {
        Result.failure(Exception(e.message ?: "Network error connecting to WordPress."))
    }
}
