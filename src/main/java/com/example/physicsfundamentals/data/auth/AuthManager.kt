/*
 * Keeps one local user session in SharedPreferences and publishes it through two StateFlows that
 * always change together. At construction it restores the session from this app's own keys, then
 * from an account saved by an earlier Flutter build, copying a found account into its own keys
 * through saveSession. Registration and login work only on the device: register hashes the
 * password with salted PBKDF2 and saves the account, and login checks input only against the
 * account already held in currentUser. Logout clears both this app's keys and every legacy key, so
 * no account comes back on the next start.
 */
package com.example.physicsfundamentals.data.auth

import android.content.Context
import android.util.Base64

import com.google.gson.Gson

import java.io.File
import java.security.MessageDigest
import java.security.SecureRandom
import javax.crypto.SecretKeyFactory
import javax.crypto.spec.PBEKeySpec

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

open class AuthManager(private val context: Context) : IAuthManager {
    private val prefs = context.getSharedPreferences("physics_prefs", Context.MODE_PRIVATE)
    private val gson = Gson()
    /**
     * restoreSession reads these files in this order, and logout clears the same files.
     */
    private val legacyPrefsNames = listOf(
        "FlutterSharedPreferences",
        "${context.packageName}_preferences",
        "user_prefs",
        "app_prefs"
    )

    /**
     * currentUser and isLoggedIn are set side by side everywhere, so isLoggedIn is true exactly
     * when currentUser is non-null.
     */
    private val _currentUser = MutableStateFlow<UserAccount?>(null)
    override val currentUser: StateFlow<UserAccount?> = _currentUser.asStateFlow()

    private val _isLoggedIn = MutableStateFlow(false)
    override val isLoggedIn: StateFlow<Boolean> = _isLoggedIn.asStateFlow()

    init {
        try {
            // Deleting this file runs before restoreSession, and any failure is ignored so that
            // restoring the session always runs.
            val legacyFile = File(context.filesDir, "secure_accounts.json")
            if (legacyFile.exists()) {
                legacyFile.delete()
            }
        } catch (e: Exception) {
            // Ignore orphan clean
        }
        restoreSession()
    }

    /**
     * The sources are tried in a fixed order: the JSON payload, then the bare username, then each
     * legacy file; the first one that yields a user wins.
     */
    private fun restoreSession() {
        // First check this app's own SharedPreferences
        val sessionPayload = prefs.getString("auth_active_user_payload", null)
        if (!sessionPayload.isNullOrBlank()) {
            try {
                val user = gson.fromJson(sessionPayload, UserAccount::class.java)
                if (user != null) {
                    _currentUser.value = user
                    _isLoggedIn.value = true
                    // Returning here skips the fallbacks; a payload that fails to parse falls
                    // through to the username key.
                    return
                }
            } catch (e: Exception) { }
        }

        val activeUsername = prefs.getString("auth_active_user", null)
        if (!activeUsername.isNullOrBlank()) {
            val activeEmail = prefs.getString("auth_active_email", "") ?: ""
            // This account has an empty passwordHash, which holds no ':', so passwordMatches
            // refuses every password for it.
            val user = UserAccount(username = activeUsername, email = activeEmail)
            _currentUser.value = user
            _isLoggedIn.value = true
            return
        }

        // Otherwise fall back to an account that the earlier Flutter build saved
        try {
            // An exception while reading one legacy file only skips to the next file.
            for (name in legacyPrefsNames) {
                try {
                    val legacyPrefs = context.getSharedPreferences(name, Context.MODE_PRIVATE)
                    
                    // Try every key under which the Flutter build may have stored the user JSON
                    val payload = legacyPrefs.getString("flutter.user_payload", null)
                        ?: legacyPrefs.getString("flutter.current_user", null)
                        ?: legacyPrefs.getString("flutter.user", null)
                        ?: legacyPrefs.getString("flutter.auth_user", null)
                        ?: legacyPrefs.getString("user_payload", null)
                        ?: legacyPrefs.getString("current_user", null)
                    
                    if (!payload.isNullOrBlank()) {
                        try {
                            val user = gson.fromJson(payload, UserAccount::class.java)
                            // A parsed account with a blank username is ignored, and the separate
                            // fields below are tried instead.
                            if (user != null && user.username.isNotBlank()) {
                                saveSession(user)
                                return
                            }
                        } catch (e: Exception) { }
                    }
                    
                    // Otherwise build a new UserAccount from fields that Flutter stored separately
                    val unameStr = legacyPrefs.getString("flutter.username", null) 
                        ?: legacyPrefs.getString("flutter.user_name", null)
                        ?: legacyPrefs.getString("username", null)
                        
                    val emailStr = legacyPrefs.getString("flutter.email", null) 
                        ?: legacyPrefs.getString("flutter.user_email", null)
                        ?: legacyPrefs.getString("email", null)
                        
                    // The id may be stored as a string, an int or a long.
                    val idStr = (legacyPrefs.all["flutter.user_id"] ?: legacyPrefs.all["user_id"])?.toString()
                        
                    if (!unameStr.isNullOrBlank()) {
                        val constructedUser = UserAccount(
                            id = idStr ?: "",
                            username = unameStr,
                            email = emailStr ?: ""
                        )
                        // saveSession copies the legacy account into this app's keys, so the next
                        // start takes the payload branch.
                        saveSession(constructedUser)
                        return
                    }
                } catch (e: Exception) { }
            }
        } catch (e: Exception) { }
        // Reached only when no source gave a user.
        _currentUser.value = null
        _isLoggedIn.value = false
    }

    /**
     * The flows change at once, while apply writes the preferences in the background; no
     * auth_active_email key is written here.
     */
    override fun saveSession(user: UserAccount) {
        _currentUser.value = user
        _isLoggedIn.value = true
        
        prefs.edit()
            .putString("auth_active_user", user.username)
            .putString("auth_active_user_payload", gson.toJson(user))
            .apply()
    }

    /**
     * Examples: "ab" fails the length check, "a@b" fails for lack of a dot, and "a.b@c" passes.
     * Success replaces any current session.
     */
    override fun register(username: String, email: String, password: String): Result<UserAccount> {
        val trimmedUsername = username.trim()
        val trimmedEmail = email.trim()

        if (trimmedUsername.length < 3) {
            return Result.failure(IllegalArgumentException("Username must be at least 3 characters long"))
        }
        if (!trimmedEmail.contains("@") || !trimmedEmail.contains(".")) {
            return Result.failure(IllegalArgumentException("Please enter a valid email address"))
        }
        if (password.length < 4) {
            return Result.failure(IllegalArgumentException("Password must be at least 4 characters long"))
        }

        val newUser = UserAccount(
            username = trimmedUsername,
            email = trimmedEmail,
            passwordHash = hashPassword(password)
        )
        saveSession(newUser)
        return Result.success(newUser)
    }

    /**
     * Input and stored names are compared ignoring case, so "Alice" matches an account saved as
     * "alice".
     */
    override fun login(usernameOrEmail: String, password: String): Result<UserAccount> {
        val trimmedInput = usernameOrEmail.trim()

        if (trimmedInput.isBlank() || password.isBlank()) {
            return Result.failure(IllegalArgumentException("Please fill in all fields"))
        }

        // Only the account saved on this device can be checked here, and only with the password
        // it was registered with; anything else is refused.
        val currentActive = _currentUser.value
        // With no current user, for example after logout, every login attempt fails.
        if (currentActive != null && (currentActive.username.equals(trimmedInput, ignoreCase = true) || currentActive.email.equals(trimmedInput, ignoreCase = true)) &&
            passwordMatches(password, currentActive.passwordHash)) {
            return Result.success(currentActive)
        }
        return Result.failure(IllegalArgumentException("Incorrect username or password."))
    }

    // Salted PBKDF2, stored as "salt:hash" in Base64.
    private fun hashPassword(password: String, salt: ByteArray = ByteArray(16).also { SecureRandom().nextBytes(it) }): String {
        // 120,000 iterations and a 256-bit key give a 32-byte hash; Base64 makes the salt 24
        // characters and the hash 44, so the stored string is 69 characters with the colon.
        val hash = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256")
            .generateSecret(PBEKeySpec(password.toCharArray(), salt, 120_000, 256)).encoded
        return Base64.encodeToString(salt, Base64.NO_WRAP) + ":" + Base64.encodeToString(hash, Base64.NO_WRAP)
    }

    private fun passwordMatches(password: String, stored: String): Boolean {
        if (!stored.contains(':')) return false
        val salt = Base64.decode(stored.substringBefore(':'), Base64.NO_WRAP)
        // The whole "salt:hash" string is recomputed and compared with MessageDigest.isEqual,
        // whose running time does not depend on where the bytes first differ.
        return MessageDigest.isEqual(hashPassword(password, salt).toByteArray(), stored.toByteArray())
    }

    override fun logout() {
        _currentUser.value = null
        _isLoggedIn.value = false
        prefs.edit()
            .remove("auth_active_user")
            .remove("auth_active_user_payload")
            .apply()
        // The legacy account is forgotten too, or the next start would restore it.
        legacyPrefsNames.forEach { name ->
            val editor = context.getSharedPreferences(name, Context.MODE_PRIVATE).edit()
            // This key list must match the keys restoreSession reads; any key left out would let
            // its account be restored on the next start.
            listOf("flutter.user_payload", "flutter.current_user", "flutter.user", "flutter.auth_user", "user_payload", "current_user",
                "flutter.username", "flutter.user_name", "username", "flutter.email", "flutter.user_email", "email",
                "flutter.user_id", "user_id").forEach { editor.remove(it) }
            editor.apply()
        }
    }
}
