/*
 * Holds fixed pieces of profile-screen UI as composable lambdas stored in vals, so each piece is
 * created once when the object initializes and every caller gets the same instance. Callers pass
 * them into slots such as dialog titles and bodies, button contents, badges and close actions.
 * None of them holds state or takes parameters. Colors read from MaterialTheme are resolved when a
 * lambda is composed, so they follow the active theme, while the hex colors stay the same in every
 * theme.
 */
package com.example.physicsfundamentals.ui.profile

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Language
import androidx.compose.material.icons.filled.OpenInNew
import androidx.compose.material.icons.filled.RestartAlt
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/** Stateless composable lambdas shared by the profile screen. */
internal object ComposableSingletonsProfileScreen {
  /**
   * Uses onPrimary, so it is readable only when the caller draws it over a primary-colored
   * background. The 9sp bold copy overrides the theme's labelSmall size while keeping its other
   * text settings.
   */
  val updateAvailableBadge: @Composable () -> Unit = { Text(text="UPDATE AVAILABLE", modifier=Modifier.padding(horizontal=6.dp, vertical=2.dp), color=MaterialTheme.colorScheme.onPrimary, style=MaterialTheme.typography.labelSmall.copy(fontSize=9.sp, fontWeight=FontWeight.Bold)) }
  /**
   * The same rating badge appears as reviewsRatingBadge at 11sp instead of 10sp. Changing the text
   * or color means updating both.
   */
  val menuRatingBadge: @Composable () -> Unit = { Text(text="★ 5.0", modifier=Modifier.padding(horizontal=6.dp, vertical=2.dp), color=Color(0xFFFFB800), style=MaterialTheme.typography.labelSmall.copy(fontSize=10.sp, fontWeight=FontWeight.Bold)) }
  /**
   * The ColumnScope receiver means this can only be invoked where a ColumnScope is in scope. Every
   * color inside is a fixed value, so the dark gradient card looks the same under any theme.
   */
  val websiteCardContent: @Composable ColumnScope.() -> Unit = {
    Box(Modifier.background(Brush.horizontalGradient(listOf(Color(0xFF0F172A), Color(0xFF1E1E38)))).padding(20.dp).fillMaxWidth()) {
      // Filling the width and centering horizontally places the icon and texts in the middle of
      // the padded card instead of at its start edge.
      Column(Modifier.fillMaxWidth(), verticalArrangement=Arrangement.Center, horizontalAlignment=Alignment.CenterHorizontally) {
        // The content description is null, so screen readers skip this icon and rely on the title
        // text below it.
        Icon(Icons.Default.Language, null, Modifier.size(36.dp), Color(0xFF06B6D4))
        Spacer(Modifier.height(8.dp))
        Text(text="Physics Fundamentals", color=Color.White, fontWeight=FontWeight.Bold, style=MaterialTheme.typography.titleLarge)
        Spacer(Modifier.height(4.dp))
        // Uses the same 0xFF06B6D4 cyan as the icon tint above, so changing one alone breaks the
        // match.
        Text(text="learning-site.example", color=Color(0xFF06B6D4), fontWeight=FontWeight.Medium, style=MaterialTheme.typography.bodyMedium)
        Spacer(Modifier.height(12.dp))
        // White at 70% alpha dims this description below the title. Center alignment keeps wrapped
        // lines in line with the centered column.
        Text(text="Tap here to visit the desktop site for additional simulation modules and interactive contents.", style=MaterialTheme.typography.labelSmall, textAlign=TextAlign.Center, color=Color.White.copy(alpha=0.7f))
      }
    }
  }

  /**
   * White assumes a dark or colored container behind it. The dialog title version, logoutTitle,
   * uses onSurface instead.
   */
  val logoutConfirmLabel: @Composable RowScope.() -> Unit = {
    Text(text="Logout", color=Color.White, fontWeight=FontWeight.Bold)
  }

  /**
   * These three Cancel labels (logoutCancelLabel, deleteCancelLabel, resetCancelLabel) are separate
   * but identical values. Keep their wording in sync.
   */
  val logoutCancelLabel: @Composable RowScope.() -> Unit = {
    Text("Cancel")
  }

  /**
   * Pairs with logoutText as the title and body of the logout question. Both use onSurface, so
   * they follow the theme's surface colors.
   */
  val logoutTitle: @Composable () -> Unit = {
    Text(text="Logout", fontWeight=FontWeight.Bold, color=MaterialTheme.colorScheme.onSurface)
  }

  val logoutText: @Composable () -> Unit = {
    Text(text="Warning: Your saved blogs may be cleared when you log out. Are you sure you want to continue?", style=MaterialTheme.typography.bodyMedium, color=MaterialTheme.colorScheme.onSurface)
  }

  val deleteCancelLabel: @Composable RowScope.() -> Unit = {
    Text("Cancel")
  }

  /**
   * Uses the theme's error color, while the other dialog titles in this object use onSurface.
   */
  val deleteTitle: @Composable () -> Unit = {
    Text(text="Permanently Delete Account", fontWeight=FontWeight.Bold, color=MaterialTheme.colorScheme.error)
  }

  val deleteText: @Composable () -> Unit = {
    Text(text="Are you sure you want to permanently delete your account? This will erase your profile, saved blogs, and active sessions from our servers forever.", style=MaterialTheme.typography.bodyMedium, color=MaterialTheme.colorScheme.onSurface)
  }

  val resetCancelLabel: @Composable RowScope.() -> Unit = {
    Text("Cancel")
  }

  /**
   * Unlike the plain-text titles, this one is a Row, so the icon and text sit side by side, 8dp
   * apart and vertically centered.
   */
  val resetTitle: @Composable () -> Unit = {
    Row(horizontalArrangement=Arrangement.spacedBy(8.dp), verticalAlignment=Alignment.CenterVertically) {
      Icon(Icons.Default.RestartAlt, null, tint=MaterialTheme.colorScheme.primary)
      Text(text="Perform Hard Reset?", fontWeight=FontWeight.Bold, color=MaterialTheme.colorScheme.onSurface)
    }
  }

  /**
   * Starts by repeating the question shown in resetTitle.
   */
  val resetText: @Composable () -> Unit = {
    Text(text="Perform Hard Reset? This will force-reload all connected tools and clean asset memories from the server.", style=MaterialTheme.typography.bodyMedium, color=MaterialTheme.colorScheme.onSurface)
  }

  /**
   * The three Close icons (savedBlogsCloseIcon, activeLabsCloseIcon, reviewsCloseIcon) share the
   * "Close" content description that screen readers announce. Keep them consistent.
   */
  val savedBlogsCloseIcon: @Composable () -> Unit = {
    Icon(Icons.Default.Close, "Close", tint=MaterialTheme.colorScheme.onBackground)
  }

  /**
   * The RowScope receiver limits it to row-scoped slots. It has text only, with no icon, unlike
   * rateOnStoreLabel.
   */
  val viewFullSavedTabLabel: @Composable RowScope.() -> Unit = {
    Text("View Full Saved Tab")
  }

  val activeLabsCloseIcon: @Composable () -> Unit = {
    Icon(Icons.Default.Close, "Close", tint=MaterialTheme.colorScheme.onBackground)
  }

  /**
   * Unlike the Close icons, this uses the error color at 80% alpha and a fixed 20dp size. It has
   * its own content description for screen readers.
   */
  val removeLabIcon: @Composable () -> Unit = {
    Icon(Icons.Default.Close, "Cancel active session", Modifier.size(20.dp), MaterialTheme.colorScheme.error.copy(alpha=0.8f))
  }

  /**
   * This matches menuRatingBadge except for the font size.
   */
  val reviewsRatingBadge: @Composable () -> Unit = { Text(text="★ 5.0", modifier=Modifier.padding(horizontal=6.dp, vertical=2.dp), color=Color(0xFFFFB800), style=MaterialTheme.typography.labelSmall.copy(fontSize=11.sp, fontWeight=FontWeight.Bold)) }
  val reviewsCloseIcon: @Composable () -> Unit = {
    Icon(Icons.Default.Close, "Close", tint=MaterialTheme.colorScheme.onBackground)
  }

  /**
   * The 0.4 alpha dims the text against onBackground so it reads as a hint rather than typed
   * input.
   */
  val reviewPlaceholder: @Composable () -> Unit = {
    Text(text="Write your feedback or review comments here...", style=MaterialTheme.typography.bodyMedium, color=MaterialTheme.colorScheme.onBackground.copy(alpha=0.4f))
  }

  /**
   * These three feature chips differ only in their text. Any style change should be
   * applied to all three.
   */
  val interactiveLabsChip: @Composable () -> Unit = { Text(text="🔬 Interactive Labs", style=MaterialTheme.typography.labelSmall.copy(fontSize=11.sp), modifier=Modifier.padding(horizontal=6.dp, vertical=6.dp), color=MaterialTheme.colorScheme.primary, textAlign=TextAlign.Center, fontWeight=FontWeight.Medium) }
  val calculatorsChip: @Composable () -> Unit = { Text(text="⚡ Real-time Calculators", style=MaterialTheme.typography.labelSmall.copy(fontSize=11.sp), modifier=Modifier.padding(horizontal=6.dp, vertical=6.dp), color=MaterialTheme.colorScheme.primary, textAlign=TextAlign.Center, fontWeight=FontWeight.Medium) }
  val clearConceptsChip: @Composable () -> Unit = { Text(text="📚 Clear Concepts", style=MaterialTheme.typography.labelSmall.copy(fontSize=11.sp), modifier=Modifier.padding(horizontal=6.dp, vertical=6.dp), color=MaterialTheme.colorScheme.primary, textAlign=TextAlign.Center, fontWeight=FontWeight.Medium) }
  /**
   * The icon, 8dp spacer and text are placed left to right by the RowScope the caller provides.
   * The icon has no content description because the text already names the action.
   */
  val rateOnStoreLabel: @Composable RowScope.() -> Unit = {
    Icon(Icons.Default.OpenInNew, null, Modifier.size(18.dp))
    Spacer(Modifier.width(8.dp))
    Text("Rate on Google Play Store", fontWeight=FontWeight.Medium)
  }

  /**
   * Uses tighter 4dp by 1dp padding and ExtraBold weight. The white text needs a colored
   * background from the caller to be readable.
   */
  val ownReviewBadge: @Composable () -> Unit = { Text(text="YOU", modifier=Modifier.padding(horizontal=4.dp, vertical=1.dp), color=Color.White, style=MaterialTheme.typography.labelSmall.copy(fontSize=9.sp, fontWeight=FontWeight.ExtraBold)) }
  val noReviewsContent: @Composable ColumnScope.() -> Unit = {
    Column(Modifier.fillMaxWidth().padding(16.dp), verticalArrangement=Arrangement.spacedBy(4.dp), horizontalAlignment=Alignment.CenterHorizontally) {
      // An alpha of 0.8 keeps this heading stronger than the 0.5 line below it.
      Text(text="No reviews yet", fontWeight=FontWeight.Bold, style=MaterialTheme.typography.labelMedium, color=MaterialTheme.colorScheme.onBackground.copy(alpha=0.8f))
      // Center alignment keeps this longer sentence centered when it wraps onto more than one
      // line.
      Text(text="Be the first to share your review and feedback!", style=MaterialTheme.typography.bodySmall, textAlign=TextAlign.Center, color=MaterialTheme.colorScheme.onBackground.copy(alpha=0.5f))
    }
  }

}
