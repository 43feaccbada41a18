/*
 * Navigation keys, one per screen; the data classes carry each screen's arguments, so a restored
 * stack rebuilds the same screens.
 */
package com.example.physicsfundamentals

import androidx.navigation3.runtime.NavKey
import kotlinx.serialization.Serializable

// The keys MainNavigation pushes. They are serializable so rememberNavBackStack can save and
// restore the stack.

@Serializable
data object Splash : NavKey

@Serializable
data object Main : NavKey

/** Carries the update fields of SharedViewModel.AppUpdateInfo at the moment it is pushed. */
@Serializable
data class UpdateApp(
    val latestVersion: String,
    val updateUrl: String,
    val releaseNotes: String,
    val isForced: Boolean,
    val isUpdateAvailable: Boolean
) : NavKey

/**
 * Keys compare by value, so two BlogDetail keys for the same post are equal.
 */
@Serializable
data class BlogDetail(val postId: Int) : NavKey

@Serializable
data class LegalDetail(val slug: String, val title: String) : NavKey

@Serializable
data class InteractiveWebView(val title: String, val url: String) : NavKey
