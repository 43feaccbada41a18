/*
 * Defines the session contract: observable user and login state, plus register, login, logout and
 * session-saving operations returning Results.
 */
package com.example.physicsfundamentals.data.auth

import kotlinx.coroutines.flow.StateFlow

interface IAuthManager {
    val currentUser: StateFlow<UserAccount?>
    val isLoggedIn: StateFlow<Boolean>
    fun register(username: String, email: String, password: String): Result<UserAccount>
    fun login(usernameOrEmail: String, password: String): Result<UserAccount>
    fun logout()
    fun saveSession(user: UserAccount)
}
