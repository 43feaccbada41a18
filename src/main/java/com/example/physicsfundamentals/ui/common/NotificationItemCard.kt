/*
 * Draws a single inbox entry as a clickable card whose look depends on the read flag. That flag
 * picks the container colour and the title weight, and decides whether an unread dot is drawn.
 * Blank type, message or date fields are left out rather than shown empty. The whole card is the
 * touch target, so onClick fires for a tap anywhere on it.
 */
package com.example.physicsfundamentals.ui.common

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.example.physicsfundamentals.data.model.AppNotification

/**
 * One notice in the inbox: its kind, title, message and date. Unread notices are tinted, bold and
 * carry a dot.
 */
@Composable
fun NotificationItemCard(
    notification: AppNotification,
    onClick: () -> Unit,
    modifier: Modifier = Modifier
) {
    // clickable is applied after fillMaxWidth on the caller's modifier, so the full width of the
    // card responds to taps.
    Card(
        modifier = modifier
            .fillMaxWidth()
            .clickable(onClick = onClick),
        shape = RoundedCornerShape(14.dp),
        colors = CardDefaults.cardColors(
            containerColor = if (notification.isRead) MaterialTheme.colorScheme.surfaceVariant
            else MaterialTheme.colorScheme.primaryContainer
        )
    ) {
        Row(
            modifier = Modifier.padding(12.dp),
            horizontalArrangement = Arrangement.spacedBy(12.dp),
            verticalAlignment = Alignment.Top
        ) {
            // Weight 1 gives the text column all the width the dot doesn't need, which keeps the
            // dot at the right edge.
            Column(modifier = Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(4.dp)) {
                // The type is shown upper-cased as a small label, so "alert" becomes "ALERT".
                if (notification.type.isNotBlank()) {
                    Text(
                        text = notification.type.uppercase(),
                        style = MaterialTheme.typography.labelSmall,
                        color = MaterialTheme.colorScheme.primary
                    )
                }
                // Titles stop at two lines and messages at three, with an ellipsis where they are
                // cut.
                Text(
                    text = notification.title,
                    style = MaterialTheme.typography.titleSmall.copy(
                        fontWeight = if (notification.isRead) FontWeight.Normal else FontWeight.Bold
                    ),
                    color = MaterialTheme.colorScheme.onSurface,
                    maxLines = 2,
                    overflow = TextOverflow.Ellipsis
                )
                if (notification.message.isNotBlank()) {
                    Text(
                        text = notification.message,
                        style = MaterialTheme.typography.bodySmall,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        maxLines = 3,
                        overflow = TextOverflow.Ellipsis
                    )
                }
                if (notification.createdAt.isNotBlank()) {
                    // Only the date part is shown: the text before the first "T", then before the
                    // first space. So "YYYY-MM-DDThh:mm" and "YYYY-MM-DD hh:mm" both give
                    // "YYYY-MM-DD", and a value with neither separator shows whole.
                    Text(
                        text = notification.createdAt.substringBefore('T').substringBefore(' '),
                        style = MaterialTheme.typography.labelSmall,
                        color = MaterialTheme.colorScheme.onSurfaceVariant
                    )
                }
            }
            // The dot is 10dp. With the row aligned to the top, its 4dp padding places it just
            // below the card's inner top edge.
            if (!notification.isRead) {
                Box(
                    modifier = Modifier
                        .padding(top = 4.dp)
                        .size(10.dp)
                        .background(MaterialTheme.colorScheme.primary, CircleShape)
                )
            }
        }
    }
}
