/*
 * Fills the pane with a centred lock icon, a "<feature> Locked" heading, a line naming the
 * feature, and a sign-in button. The feature name is inserted into both texts, so "Games" gives
 * "Games Locked". The button only calls onSignInClick, and all sign-in handling is left to the
 * caller.
 */
package com.example.physicsfundamentals.ui.explore

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp

/**
 * Stands in place of a feature that the site locks for guests. The only way past it is signing in,
 * which the caller opens through onSignInClick.
 */
@Composable
fun LockedInteractiveBarrier(
    featureName: String,
    onSignInClick: () -> Unit,
    modifier: Modifier = Modifier
) {
    // spacedBy with CenterVertically keeps 14dp between the children and centres the group as a
    // whole in the full-size column.
    Column(
        modifier = modifier
            .fillMaxSize()
            .padding(32.dp),
        verticalArrangement = Arrangement.spacedBy(14.dp, Alignment.CenterVertically),
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        Icon(
            Icons.Default.Lock,
            contentDescription = null,
            modifier = Modifier.size(56.dp),
            tint = MaterialTheme.colorScheme.primary
        )
        Text(
            text = "$featureName Locked",
            style = MaterialTheme.typography.titleLarge.copy(fontWeight = FontWeight.Bold),
            color = MaterialTheme.colorScheme.onBackground,
            textAlign = TextAlign.Center
        )
        Text(
            text = "Sign in to unlock $featureName and every other module.",
            style = MaterialTheme.typography.bodyMedium,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            textAlign = TextAlign.Center
        )
        // The barrier holds no state, so what happens after sign-in depends entirely on the
        // caller's lock check.
        Button(onClick = onSignInClick) {
            Text("Sign In")
        }
    }
}
