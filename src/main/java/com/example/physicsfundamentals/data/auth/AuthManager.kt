package com.example.physicsfundamentals.data.auth

import android.content.Context
import android.content.SharedPreferences

import com.google.gson.Gson

import java.io.File

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

open class AuthManager(private val context: Context) : IAuthManager {
    private val prefs = context.getSharedPreferences("physics_prefs", Context.MODE_PRIVATE)
    private val gson = Gson()

    private val _currentUser = MutableStateFlow<UserAccount?>(null)
    override val currentUser: StateFlow<UserAccount?> = _currentUser.asStateFlow()

    private val _isLoggedIn = MutableStateFlow(false)
    override val isLoggedIn: StateFlow<Boolean> = _isLoggedIn.asStateFlow()

    init {
        try {
            val legacyFile = File(context.filesDir, "secure_accounts.json")
            if (legacyFile.exists()) {
                legacyFile.delete()
            }
        } catch (e: Exception) {
            // Ignore orphan clean
        }
        restoreSession()
    }

    private fun restoreSession() {
        // 1. เช็คดูก่อนใน SharedPreferences ของแอปเรา
        val sessionPayload = prefs.getString("auth_active_user_payload", null)
        if (!sessionPayload.isNullOrBlank()) {
            try {
                val user = gson.fromJson(sessionPayload, UserAccount::class.java)
                if (user != null) {
                    _currentUser.value = user
                    _isLoggedIn.value = true
                    return
                }
            } catch (e: Exception) { }
        }

        val activeUsername = prefs.getString("auth_active_user", null)
        if (!activeUsername.isNullOrBlank()) {
            val activeEmail = prefs.getString("auth_active_email", "") ?: ""
            val user = UserAccount(username = activeUsername, email = activeEmail)
            _currentUser.value = user
            _isLoggedIn.value = true
            return
        }

        // 🌟 2. ถ้าใน prefs ตัวเองไม่มี เช็คทะลุไปเอาบัญชีที่ Flutter บันทึกไว้!
        try {
            val flutterPrefsNames = listOf(
                "FlutterSharedPreferences",
                "${context.packageName}_preferences",
                "user_prefs",
                "app_prefs"
            )
            for (name in flutterPrefsNames) {
                try {
                    val fPrefs = context.getSharedPreferences(name, Context.MODE_PRIVATE)
                    
                    // 🔍 ลอง match กับ key jsonObject ทั้งหมดที่เป็นไปได้ของ flutter.
                    val payload = fPrefs.getString("flutter.user_payload", null)
                        ?: fPrefs.getString("flutter.current_user", null)
                        ?: fPrefs.getString("flutter.user", null)
                        ?: fPrefs.getString("flutter.auth_user", null)
                        ?: fPrefs.getString("user_payload", null)
                        ?: fPrefs.getString("current_user", null)
                    
                    if (!payload.isNullOrBlank()) {
                        try {
                            val user = gson.fromJson(payload, UserAccount::class.java)
                            if (user != null && user.username.isNotBlank()) {
                                saveSession(user)
                                return
                            }
                        } catch (e: Exception) { }
                    }
                    
                    // 3. ลองรวบรวมแยก field เตรียมสร้าง UserAccount ใหม่ ถ้าใน flutter เก็บแยก field
                    val unameStr = fPrefs.getString("flutter.username", null) 
                        ?: fPrefs.getString("flutter.user_name", null)
                        ?: fPrefs.getString("username", null)
                        
                    val emailStr = fPrefs.getString("flutter.email", null) 
                        ?: fPrefs.getString("flutter.user_email", null)
                        ?: fPrefs.getString("email", null)
                        
                    val idStr = fPrefs.getString("flutter.user_id", null)
                        ?: fPrefs.getInt("flutter.user_id", 0).takeIf { it > 0 }?.toString()
                        ?: fPrefs.getString("user_id", null)
                        
                    if (!unameStr.isNullOrBlank()) {
                        val constructedUser = UserAccount(
                            id = idStr ?: "",
                            username = unameStr,
                            email = emailStr ?: ""
                        )
                        saveSession(constructedUser)
                        return
                    }
                } catch (e: Exception) { }
            }
        } catch (e: Exception) { }
        _currentUser.value = null
        _isLoggedIn.value = false
    }

    override fun saveSession(user: UserAccount) {
        _currentUser.value = user
        _isLoggedIn.value = true
        
        prefs.edit()
            .putString("auth_active_user", user.username)
            .putString("auth_active_user_payload", gson.toJson(user))
            .apply()
    }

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
            email = trimmedEmail
        )
        saveSession(newUser)
        return Result.success(newUser)
    }

    override fun login(usernameOrEmail: String, password: String): Result<UserAccount> {
        val trimmedInput = usernameOrEmail.trim()

        if (trimmedInput.isBlank() || password.isBlank()) {
            return Result.failure(IllegalArgumentException("Please fill in all fields"))
        }

        // Check if the account matches our current user payload locally or just create a session
        val currentActive = _currentUser.value
        if (currentActive != null && (currentActive.username.equals(trimmedInput, ignoreCase = true) || currentActive.email.equals(trimmedInput, ignoreCase = true))) {
            return Result.success(currentActive)
        }

        // 🚀 Native Login logic: Construct the user account locally
        val newLocalUser = UserAccount(
            username = trimmedInput,
            email = ""
        )
        saveSession(newLocalUser)
        return Result.success(newLocalUser)
    }

    override fun logout() {
        _currentUser.value = null
        _isLoggedIn.value = false
        prefs.edit()
            .remove("auth_active_user")
            .remove("auth_active_user_payload")
            .apply()
    }
}
