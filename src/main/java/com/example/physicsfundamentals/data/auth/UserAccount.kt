/*
 * Holds one account; id, passwordHash and sessionToken default to empty strings.
 */
package com.example.physicsfundamentals.data.auth

data class UserAccount(
    val id: String = "",
    val username: String,
    val email: String,
    val passwordHash: String = "",
    val sessionToken: String = "",
    val createdAt: Long = System.currentTimeMillis()
)
