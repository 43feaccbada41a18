/*
 * Shows a timed splash screen: a dark gradient, a canvas-drawn atom with three tilted orbits, and
 * three lines of text that fade in. Two effects keyed on Unit start once, on first composition.
 * One waits and then calls onSplashComplete. The other animates alphaAnim from 0 to 1, and every
 * Text reads it. An infinite transition drives rotation, and because the Canvas draw lambda reads
 * it, the atom redraws on each frame with its electrons moved along their orbits.
 */
package com.example.physicsfundamentals.ui.splash

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.delay
import kotlin.math.cos
import kotlin.math.sin

/**
 * If the screen leaves composition before 2500 ms, both effect coroutines are cancelled and
 * onSplashComplete is never called.
 */
@Composable
fun SplashScreen(
    onSplashComplete: () -> Unit,
    modifier: Modifier = Modifier
) {
    // Auto-navigate after animations complete
    LaunchedEffect(Unit) {
        // The wait runs from first composition, alongside the fade, not after it; the fade ends at
        // 1200 ms, so the text is fully shown for about 1300 ms before the callback.
        delay(2500)
        onSplashComplete()
    }

    // Fade-in animation for title
    val alphaAnim = remember { Animatable(0f) }
    // This runs in its own effect because animateTo suspends until the fade ends, which would
    // otherwise delay the timer above.
    LaunchedEffect(Unit) {
        alphaAnim.animateTo(
            targetValue = 1f,
            animationSpec = tween(
                durationMillis = 1200,
                easing = FastOutSlowInEasing
            )
        )
    }

    // Infinite rotation for atom
    val infiniteTransition = rememberInfiniteTransition(label = "AtomRotation")
    // rotation runs in degrees from 0 to 360 every 4000 ms; the restart jump from 360 to 0 is
    // invisible because cos and sin repeat every 360 degrees.
    val rotation by infiniteTransition.animateFloat(
        initialValue = 0f,
        targetValue = 360f,
        animationSpec = infiniteRepeatable(
            animation = tween(
                durationMillis = 4000,
                easing = LinearEasing
            ),
            repeatMode = RepeatMode.Restart
        ),
        label = "OrbitRotation"
    )

    // The caller's modifier comes first, then fill and a top-to-bottom gradient; the Box centres
    // the Column.
    Box(
        modifier = modifier
            .fillMaxSize()
            .background(
                Brush.verticalGradient(
                    colors = listOf(
                        Color(0xFF0F172A),
                        Color(0xFF0A0D1A)
                    )
                )
            ),
        contentAlignment = Alignment.Center
    ) {
        Column(
            verticalArrangement = Arrangement.Center,
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            // Atom with electrons (Bohr model)
            Canvas(
                modifier = Modifier.size(140.dp)
            ) {
                val center = Offset(size.width / 2f, size.height / 2f)
                val nucleusRadius = 16.dp.toPx()
                // The farthest point drawn is 60 dp plus the 9 dp glow, 69 dp from center, inside
                // the 70 dp half-width of the 140 dp canvas at any tilt.
                val orbitH = 60.dp.toPx()   // horizontal ellipse radius
                val orbitV = 22.dp.toPx()   // vertical ellipse radius (narrower = tilted effect)

                // Three orbits rotated at 0, 60, 120 degrees
                val orbitAngles = listOf(0f, 60f, 120f)
                val orbitColors = listOf(
                    Color(0xFF8B5CF6),  // violet
                    Color(0xFF06B6D4),  // cyan
                    Color(0xFFEC4899)   // pink
                )

                // The orbit angle tilts the whole frame, and index picks the colour and the
                // electron phase. The nucleus is drawn after this loop so it covers the orbits.
                orbitAngles.forEachIndexed { index, angle ->
                    val previousSize = drawContext.size
                    // Saving first lets restore undo this orbit's rotation; without it, the
                    // rotations would add up to 0, 60 and 180 degrees instead of 0, 60 and 120.
                    drawContext.canvas.save()
                    try {
                        drawContext.transform.rotate(angle, pivot = center)

                        // Orbit ellipse path
                        drawOval(
                            color = orbitColors[index].copy(alpha = 0.3f),
                            topLeft = Offset(center.x - orbitH, center.y - orbitV),
                            size = Size(orbitH * 2, orbitV * 2),
                            style = Stroke(width = 2.dp.toPx())
                        )

                        // Electron on orbit (rotates independently)
                        val electronAngle = (rotation + index * 120f).toDouble()
                        // Phases of 0, 120 and 240 degrees spread the three electrons apart. For
                        // example, at rotation 0 index 1 uses 120 degrees.
                        val rad = Math.toRadians(electronAngle)
                        // The point is found on the untilted ellipse, and the canvas rotation
                        // above moves it onto the tilted orbit. At 120 degrees cos is -0.5, so ex
                        // is center.x minus 30 dp.
                        val ex = center.x + orbitH * cos(rad).toFloat()
                        // At 120 degrees sin is about 0.866, so ey is about 19 dp below center
                        // before the tilt.
                        val ey = center.y + orbitV * sin(rad).toFloat()

                        // Electron glow
                        drawCircle(
                            color = orbitColors[index].copy(alpha = 0.4f),
                            radius = 9.dp.toPx(),
                            center = Offset(ex, ey)
                        )
                        // Electron dot
                        drawCircle(
                            color = orbitColors[index],
                            radius = 5.dp.toPx(),
                            center = Offset(ex, ey)
                        )
                    } finally {
                        // This runs in finally so the rotation is undone even if drawing throws.
                        drawContext.canvas.restore()
                        // This puts back the size captured at the start of the iteration.
                        drawContext.size = previousSize
                    }
                }

                // Nucleus glow
                drawCircle(
                    color = Color(0xFFF59E0B).copy(alpha = 0.3f),
                    radius = nucleusRadius + 6.dp.toPx(),
                    center = center
                )
                // Nucleus
                drawCircle(
                    color = Color(0xFFF59E0B),
                    radius = nucleusRadius,
                    center = center
                )
            }

            Spacer(modifier = Modifier.height(32.dp))

            // alphaAnim.value is read here, so this Text recomposes on each fade frame.
            Text(
                text = "PHYSICS",
                modifier = Modifier.alpha(alphaAnim.value),
                color = Color.White,
                fontSize = 28.sp,
                fontWeight = FontWeight.Bold,
                letterSpacing = 6.sp,
                textAlign = TextAlign.Center
            )

            Text(
                text = "FUNDAMENTALS",
                modifier = Modifier
                    .padding(top = 4.dp)
                    .alpha(alphaAnim.value),
                color = Color(0xFF06B6D4),
                fontSize = 18.sp,
                fontWeight = FontWeight.Medium,
                letterSpacing = 4.sp,
                textAlign = TextAlign.Center
            )

            Spacer(modifier = Modifier.height(16.dp))

            // The colour's 0.5 alpha multiplies with the fade alpha, so at a fade of 0.6 this line
            // shows at 0.3 opacity, and it ends at half opacity.
            Text(
                text = "Understand the Universe",
                modifier = Modifier.alpha(alphaAnim.value),
                color = Color.White.copy(alpha = 0.5f),
                fontSize = 12.sp,
                fontWeight = FontWeight.Normal,
                letterSpacing = 1.sp,
                textAlign = TextAlign.Center
            )
        }
    }
}
