/*
 * Lists four bottom-bar tabs as singleton objects, each pairing a route string, a visible title
 * and an icon; because the class is sealed, a when over BottomTab can cover every case without an
 * else branch.
 */
package com.example.physicsfundamentals.ui.main

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Bookmark
import androidx.compose.material.icons.filled.Explore
import androidx.compose.material.icons.filled.Home
import androidx.compose.material.icons.filled.Person
import androidx.compose.ui.graphics.vector.ImageVector

/**
 * All four route strings are distinct, so a route identifies exactly one tab; keep them unique
 * when adding a tab.
 */
sealed class BottomTab(
    val route: String,
    val title: String,
    val icon: ImageVector
) {
    data object Home : BottomTab(
        route = "home",
        title = "Home",
        icon = Icons.Default.Home
    )

    data object Explore : BottomTab(
        route = "explore",
        title = "Explore",
        icon = Icons.Default.Explore
    )

    data object Saved : BottomTab(
        route = "saved",
        title = "Saved",
        icon = Icons.Default.Bookmark
    )

    data object Profile : BottomTab(
        route = "profile",
        title = "Profile",
        icon = Icons.Default.Person
    )
}
