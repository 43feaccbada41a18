/*
 * Draws a fixed-size featured card that layers, bottom to top, an optional cropped image, a dark
 * gradient and a bottom-left column with the title and day. The title is decoded from HTML, with
 * "Article" used when it is blank, and the decode is cached against the raw string. The whole card
 * is one tap target, handled by the caller's onClick.
 */
package com.example.physicsfundamentals.ui.home

import android.text.Html
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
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
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import coil.compose.AsyncImage
import com.example.physicsfundamentals.data.model.WPPost

/**
 * A featured post in the Home row: its image under a dark gradient with the title (decoded from
 * HTML) and the day it was published.
 */
@Composable
fun FeaturedCard(
    post: WPPost,
    onClick: () -> Unit,
    modifier: Modifier = Modifier
) {
    val title = remember(post.title.rendered) {
        Html.fromHtml(post.title.rendered.ifBlank { "Article" }, Html.FROM_HTML_MODE_LEGACY).toString().trim()
    }

    // The fixed 280 by 170 size gives every card in a horizontal row the same footprint, whatever
    // the image or title length.
    Card(
        modifier = modifier
            .size(width = 280.dp, height = 170.dp)
            .clickable(onClick = onClick),
        shape = RoundedCornerShape(18.dp),
        colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.primaryContainer)
    ) {
        Box(modifier = Modifier.fillMaxSize()) {
            // Without an image URL nothing is drawn here, and the primaryContainer card colour
            // shows through under the gradient.
            post.imageUrl?.let { url ->
                AsyncImage(
                    model = url,
                    contentDescription = null,
                    contentScale = ContentScale.Crop,
                    modifier = Modifier.fillMaxSize()
                )
            }
            // Drawn after the image so it sits on top. It fades from transparent at the top to 75%
            // black at the bottom, where the white text is placed.
            Box(
                modifier = Modifier
                    .fillMaxSize()
                    .background(Brush.verticalGradient(listOf(Color.Transparent, Color.Black.copy(alpha = 0.75f))))
            )
            Column(
                modifier = Modifier
                    .align(Alignment.BottomStart)
                    .padding(14.dp)
            ) {
                Text(
                    text = title,
                    style = MaterialTheme.typography.titleMedium.copy(fontWeight = FontWeight.Bold),
                    color = Color.White,
                    maxLines = 2,
                    overflow = TextOverflow.Ellipsis
                )
                // substringBefore returns the whole string when there is no 'T', so a date without
                // a time part is shown as it is.
                post.date?.substringBefore('T')?.let {
                    Text(
                        text = it,
                        style = MaterialTheme.typography.labelSmall,
                        color = Color.White.copy(alpha = 0.8f)
                    )
                }
            }
        }
    }
}
