/*
 * Holds fixed pieces of quiz UI as composable lambdas kept in vals: a hero header, button labels,
 * dialog text and icons. None takes a parameter, so a caller passes the value itself into a slot
 * instead of writing a new lambda. The receiver type (ColumnScope, RowScope, LazyItemScope or
 * none) decides which kind of slot each one fits. Colors and typography come from MaterialTheme
 * inside each body, so they are read at each composition and follow the active theme even though
 * the lambda object is shared. The vals are independent, and no call order is needed.
 */
package com.example.physicsfundamentals.ui.quiz

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.AllInclusive
import androidx.compose.material.icons.filled.Category
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Description
import androidx.compose.material.icons.filled.Folder
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material.icons.filled.Psychology
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material.icons.filled.Tune
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Each value is built once when the object is first used and reused on every later call, so these
 * contents must stay free of captured state.
 */
// Named after its file: the compiler's own singletons of QuizScreen.kt take the JVM name
// ComposableSingletons$QuizScreenKt.
internal object ComposableSingletonsQuizScreen {
    // Hero section
    internal val heroContent: @Composable ColumnScope.() -> Unit = {
        Column(
            Modifier.fillMaxWidth().padding(22.dp),
            Arrangement.spacedBy(10.dp),
            Alignment.CenterHorizontally
        ) {
            // The order size, clip, background matters: clipping to CircleShape before drawing the
            // background makes the gradient a 60dp disc. With background before clip, the gradient
            // would fill a square. With no start or end given, linearGradient runs from the
            // top-left corner to the bottom-right, primary blending into tertiary.
            Box(
                modifier = Modifier
                    .size(60.dp)
                    .clip(CircleShape)
                    .background(
                        Brush.linearGradient(
                            listOf(
                                MaterialTheme.colorScheme.primary,
                                MaterialTheme.colorScheme.tertiary
                            )
                        )
                    ),
                contentAlignment = Alignment.Center
            ) {
                // A 32dp icon centred in the 60dp disc leaves (60 - 32) / 2 = 14dp on each side.
                // White is fixed rather than themed, so contrast depends on the primary and
                // tertiary colors behind it.
                Icon(
                    Icons.Default.Psychology,
                    contentDescription = null,
                    modifier = Modifier.size(32.dp),
                    tint = Color.White
                )
            }
            // The title's bold weight is layered onto headlineSmall with copy, so every other
            // style attribute still comes from the theme.
            Text(
                text = "Interactive Physics Quiz",
                color = MaterialTheme.colorScheme.onBackground,
                textAlign = TextAlign.Center,
                style = MaterialTheme.typography.headlineSmall.copy(
                    fontWeight = FontWeight.Bold
                )
            )
            // The explicit 20.sp lineHeight takes precedence over the one in bodyMedium. The 0.85
            // alpha dims onSurfaceVariant so the body text reads as secondary to the title.
            Text(
                text = "Master core concepts and sharpen your problem-solving skills with interactive physics challenges.",
                color = MaterialTheme.colorScheme.onSurfaceVariant.copy(alpha = 0.85f),
                textAlign = TextAlign.Center,
                lineHeight = 20.sp,
                style = MaterialTheme.typography.bodyMedium
            )
        }
    }

    /**
     * In a RowScope body the children are laid out side by side, so this gives icon, 6dp gap, then
     * text. The same word appears in retryStartLabel with no icon.
     */
    internal val retryCategoriesLabel: @Composable RowScope.() -> Unit = {
        Icon(Icons.Default.Refresh, null, Modifier.size(16.dp))
        Spacer(modifier = Modifier.width(6.dp))
        Text("Retry")
    }

    /**
     * The null contentDescription marks this icon as decorative, so accessibility services skip
     * it. The same holds for the other icons here that pass null.
     */
    internal val topicIcon: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.Default.Category,
            contentDescription = null,
            tint = MaterialTheme.colorScheme.primary
        )
    }

    internal val subtopicIcon: @Composable () -> Unit = {
        Icon(Icons.Default.Folder, null, tint = MaterialTheme.colorScheme.primary)
    }

    /**
     * Only this text is styled primary and bold, which sets it apart from plain text rows.
     */
    internal val allTopicsText: @Composable () -> Unit = {
        Text(
            text = "All Topics (Combined)",
            color = MaterialTheme.colorScheme.primary,
            style = MaterialTheme.typography.bodyLarge.copy(fontWeight = FontWeight.Bold)
        )
    }

    internal val allTopicsIcon: @Composable () -> Unit = {
        Icon(Icons.Default.AllInclusive, null, tint = MaterialTheme.colorScheme.primary)
    }

    /**
     * This one uses tertiary, while the other list icons here use primary.
     */
    internal val topicItemIcon: @Composable () -> Unit = {
        Icon(Icons.Default.Description, null, tint = MaterialTheme.colorScheme.tertiary)
    }

    /**
     * maxLines = 1 with Ellipsis keeps the label on one line and cuts it with "…" when the row is
     * too narrow, instead of wrapping under the 22dp icon.
     */
    internal val startQuizLabel: @Composable RowScope.() -> Unit = {
        Icon(Icons.Default.PlayArrow, null, Modifier.size(22.dp))
        Spacer(modifier = Modifier.width(8.dp))
        Text(
            "Start Quiz",
            style = MaterialTheme.typography.titleMedium.copy(
                fontWeight = FontWeight.Bold
            ),
            overflow = TextOverflow.Ellipsis,
            maxLines = 1
        )
    }

    /**
     * The title and the message below are plain Text with the default style, so the styling comes
     * from whatever container hosts them.
     */
    internal val exitDialogTitle: @Composable () -> Unit = {
        Text("Exit Quiz?")
    }

    internal val exitDialogText: @Composable () -> Unit = {
        Text("Are you sure you want to exit? Your progress in this session will not be saved.")
    }

    internal val exitLabel: @Composable RowScope.() -> Unit = {
        Text("Exit")
    }

    internal val stayLabel: @Composable RowScope.() -> Unit = {
        Text("Stay")
    }

    /**
     * This icon has no neighbouring text, so it carries its own description, "Close Quiz", for
     * accessibility.
     */
    internal val closeQuizIcon: @Composable () -> Unit = {
        Icon(
            Icons.Default.Close,
            "Close Quiz",
            Modifier.size(20.dp),
            tint = MaterialTheme.colorScheme.onBackground
        )
    }

    /**
     * fontSize and fontWeight are set directly and merge over the surrounding text style.
     * AutoMirrored flips the arrow in right-to-left layouts.
     */
    internal val previousLabel: @Composable RowScope.() -> Unit = {
        Icon(Icons.AutoMirrored.Filled.ArrowBack, null, Modifier.size(16.dp))
        Spacer(Modifier.width(4.dp))
        Text("Previous", fontSize = 13.5.sp, fontWeight = FontWeight.SemiBold)
    }

    /**
     * It has a description for the same reason as closeQuizIcon, but no size or tint, so both come
     * from the icon's defaults.
     */
    internal val closeResultsIcon: @Composable () -> Unit = {
        Icon(Icons.Default.Close, "Close")
    }

    /**
     * This label and quizSetupLabel share the same layout: an 18dp icon, a 6dp spacer, then text.
     */
    internal val retakeQuizLabel: @Composable RowScope.() -> Unit = {
        Icon(Icons.Default.Refresh, null, Modifier.size(18.dp))
        Spacer(Modifier.width(6.dp))
        Text("Retake Quiz")
    }

    internal val quizSetupLabel: @Composable RowScope.() -> Unit = {
        Icon(Icons.Default.Tune, null, Modifier.size(18.dp))
        Spacer(Modifier.width(6.dp))
        Text("Quiz Setup")
    }

    /**
     * The LazyItemScope receiver lets this be passed directly as the content of a lazy list item.
     * The 2dp top padding applies to the heading alone.
     */
    internal val solutionsHeading: @Composable LazyItemScope.() -> Unit = {
        Text(
            text = "Question Solutions & Explanations",
            modifier = Modifier.padding(top = 2.dp),
            color = MaterialTheme.colorScheme.onBackground,
            style = MaterialTheme.typography.titleMedium.copy(fontWeight = FontWeight.Bold)
        )
    }

    /**
     * Text alone, with no icon, unlike previousLabel.
     */
    internal val backLabel: @Composable RowScope.() -> Unit = {
        Text("Back")
    }

    /**
     * Plain "Retry" with no icon. retryCategoriesLabel shows the same word after a Refresh icon.
     */
    internal val retryStartLabel: @Composable RowScope.() -> Unit = {
        Text("Retry")
    }
}
