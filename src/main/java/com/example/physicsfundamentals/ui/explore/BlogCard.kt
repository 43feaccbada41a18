/*
 * Draws one post as a clickable card row: an optional thumbnail beside a column with the title, an
 * optional excerpt and the post's day. The title and excerpt are converted from HTML only when
 * their rendered text changes, and each is clamped to two lines. The card takes its colours from
 * the enclosing MaterialTheme, and the caller's modifier is applied first, so padding passed in
 * sits outside the card.
 */
package com.example.physicsfundamentals.ui.explore

import android.text.Html
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import coil.compose.AsyncImage
import com.example.physicsfundamentals.data.model.WPPost

/**
 * One post as a list card: its image (when it has one), title, excerpt and date. The title and
 * excerpt are decoded from HTML to plain text.
 */
@Composable
fun BlogCard(
    post: WPPost,
    onClick: () -> Unit,
    modifier: Modifier = Modifier
) {
    // A blank title becomes "Article" before decoding, so the card never shows an empty heading.
    // The decode is keyed on the raw HTML, so it reruns only when that string changes and not on
    // every recomposition.
    val title = remember(post.title.rendered) {
        Html.fromHtml(post.title.rendered.ifBlank { "Article" }, Html.FROM_HTML_MODE_LEGACY).toString().trim()
    }
    // A post with no excerpt yields an empty string rather than null, which the check further down
    // uses to drop the excerpt line. Line breaks from decoded paragraphs become spaces, so a break
    // does not use up one of the two visible lines.
    val excerpt = remember(post.excerpt?.rendered) {
        post.excerpt?.rendered?.let {
            Html.fromHtml(it, Html.FROM_HTML_MODE_LEGACY).toString().trim().replace("\n", " ")
        }.orEmpty()
    }

    // The whole card is the tap target, and the caller decides what a tap opens.
    Card(
        modifier = modifier
            .fillMaxWidth()
            .clickable(onClick = onClick),
        shape = RoundedCornerShape(14.dp),
        colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surfaceVariant)
    ) {
        Row(
            modifier = Modifier.padding(12.dp),
            horizontalArrangement = Arrangement.spacedBy(12.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // With no image URL no slot is reserved, so the text column starts at the card's inner
            // padding.
            post.imageUrl?.let { url ->
                AsyncImage(
                    model = url,
                    contentDescription = null,
                    contentScale = ContentScale.Crop,
                    modifier = Modifier
                        .size(72.dp)
                        .clip(RoundedCornerShape(10.dp))
                )
            }
            Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
                Text(
                    text = title,
                    style = MaterialTheme.typography.titleSmall.copy(fontWeight = FontWeight.Bold),
                    color = MaterialTheme.colorScheme.onSurface,
                    maxLines = 2,
                    overflow = TextOverflow.Ellipsis
                )
                // An empty excerpt, whether missing or only whitespace after trimming, adds no
                // line, so the title sits directly above the date.
                if (excerpt.isNotEmpty()) {
                    Text(
                        text = excerpt,
                        style = MaterialTheme.typography.bodySmall,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        maxLines = 2,
                        overflow = TextOverflow.Ellipsis
                    )
                }
                // WordPress dates look like 2026-05-01T10:00:00; only the day is shown.
                post.date?.substringBefore('T')?.let {
                    Text(
                        text = it,
                        style = MaterialTheme.typography.labelSmall,
                        color = MaterialTheme.colorScheme.primary
                    )
                }
            }
        }
    }
}
