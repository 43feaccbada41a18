/*
 * Renders parsed HTML content as a column of Compose views, one per ContentBlock.
 * NativeHtmlRenderer derives a dark/light flag from the theme background. It looks the blocks up
 * in HtmlBlockCache, keyed by the html, that flag and the text scale, and only on a miss parses
 * them on Dispatchers.Default and stores them back. ContentBlockView maps each block kind to its
 * view, handing equations to MathView and tables to TableView. Every size in those views is
 * multiplied by the same scale. Links inside the text resolve through a UriHandler provided around
 * the whole column.
 */
package com.example.physicsfundamentals.ui.common

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.luminance
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalUriHandler
import androidx.compose.ui.platform.UriHandler
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage
import coil.request.ImageRequest
import com.example.physicsfundamentals.theme.LocalAppThemeColors
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Shows a post's HTML as native blocks at the given text size. The blocks come from
 * HtmlBlockCache, or are parsed off the main thread and cached. A tapped link goes to
 * [onLinkClick] when one is given, else to the platform's UriHandler.
 */
@Composable
fun NativeHtmlRenderer(
    html: String,
    textSizeMultiplier: Float,
    modifier: Modifier = Modifier,
    onLinkClick: ((String) -> Unit)? = null
) {
    // A background luminance below one half counts as dark: a near-black background of about 0.0
    // gives true, and a white one of 1.0 gives false. The flag is part of every cache key because
    // it is passed into the parse.
    val isDark = MaterialTheme.colorScheme.background.luminance() < 0.5f
    // Keyed on the same three values as the effect below, so a change in any of them re-reads the
    // cache. A hit shows at once, and a miss leaves blocks null.
    var blocks by remember(html, isDark, textSizeMultiplier) {
        mutableStateOf(HtmlBlockCache.get(html, isDark, textSizeMultiplier))
    }
    // Does work only when the cache missed. The parse runs off the main thread and is cached
    // before it is published, so a later composition with the same keys gets the blocks
    // synchronously.
    LaunchedEffect(html, isDark, textSizeMultiplier) {
        if (blocks == null) {
            val parsed = withContext(Dispatchers.Default) { nativeHtmlRendererBlocks(html, isDark, textSizeMultiplier) }
            HtmlBlockCache.put(html, isDark, textSizeMultiplier, parsed)
            blocks = parsed
        }
    }
    // rememberUpdatedState lets the handler below, which is remembered only on platformHandler,
    // call the newest onLinkClick without being rebuilt.
    val currentOnLinkClick by rememberUpdatedState(onLinkClick)
    val platformHandler = LocalUriHandler.current
    val uriHandler = remember(platformHandler) {
        object : UriHandler {
            /**
             * A non-null callback returns Unit, which is itself non-null, so the elvis falls
             * through to the platform handler only when no callback is given.
             */
            override fun openUri(uri: String) = currentOnLinkClick?.invoke(uri) ?: platformHandler.openUri(uri)
        }
    }
    // Providing the handler here makes link annotations in the Text views below open through it
    // instead of through the platform default.
    CompositionLocalProvider(LocalUriHandler provides uriHandler) {
        Column(modifier = modifier, verticalArrangement = Arrangement.spacedBy(10.dp)) {
            // While the first parse is still running, blocks is null and the column stays empty.
            blocks.orEmpty().forEach { ContentBlockView(it, textSizeMultiplier, isDark) }
        }
    }
}

/**
 * Maps one block to its view. Body text is 16sp on 26sp lines, times scale, so at scale 1.25 it
 * becomes 20sp on 32.5sp lines. Blocks with formattedText show it and fall back to their plain
 * text otherwise.
 */
@Composable
private fun ContentBlockView(block: ContentBlock, scale: Float, isDark: Boolean) {
    val colors = LocalAppThemeColors.current
    val bodySize = (16 * scale).sp
    val lineHeight = (26 * scale).sp
    when (block) {
        is ContentBlock.Heading -> {
            val style = headingStyle(block.level, isDark, scale)
            // The gap above a heading is the column's 10dp plus half of the style's topSpacingDp.
            Column(Modifier.padding(top = (style.topSpacingDp / 2).dp)) {
                // Line height is 1.3 times the heading size, so a 24sp heading gets 31.2sp lines.
                Text(block.formattedText ?: AnnotatedString(block.text), color = style.color,
                    fontSize = style.fontSize, fontWeight = style.fontWeight, lineHeight = style.fontSize * 1.3f)
                if (style.hasBottomBorder) HorizontalDivider(Modifier.padding(top = 6.dp), color = colors.borderColor)
            }
        }
        is ContentBlock.Paragraph -> Text(block.formattedText ?: AnnotatedString(block.text),
            color = colors.primaryText, fontSize = bodySize, lineHeight = lineHeight)
        is ContentBlock.ListItem -> Row(Modifier.padding(start = 8.dp)) {
            // Ordered items show their number with a dot (3 gives "3."), and unordered ones get a
            // bullet. The minimum width of 22dp times scale keeps the item texts starting at the
            // same x for short markers.
            Text(block.number?.let { "$it." } ?: "•", color = colors.headingColor, fontSize = bodySize,
                fontWeight = FontWeight.Bold, modifier = Modifier.widthIn(min = (22 * scale).dp))
            Text(block.formattedText ?: AnnotatedString(block.text),
                color = colors.primaryText, fontSize = bodySize, lineHeight = lineHeight)
        }
        is ContentBlock.BlockQuote -> Row(Modifier.height(IntrinsicSize.Min)) {
            // The row's height is set to its min intrinsic height, so fillMaxHeight makes this 4dp
            // bar exactly as tall as the quote text.
            Box(Modifier.width(4.dp).fillMaxHeight().background(colors.headingColor))
            Text(block.formattedText ?: AnnotatedString(block.text), color = colors.secondaryText,
                fontSize = bodySize, lineHeight = lineHeight, fontStyle = FontStyle.Italic, modifier = Modifier.padding(start = 12.dp))
        }
        is ContentBlock.CodeBlock -> Box(
            Modifier.fillMaxWidth().clip(RoundedCornerShape(8.dp)).background(colors.cardBackground)
                .horizontalScroll(rememberScrollState()).padding(12.dp)
        ) {
            // Inside horizontalScroll the text is measured without a width limit, so long code
            // lines stay on one line and the box scrolls sideways instead of wrapping.
            Text(block.code, color = colors.primaryText, fontFamily = FontFamily.Monospace, fontSize = (14 * scale).sp)
        }
        is ContentBlock.ImageBlock -> Column(horizontalAlignment = Alignment.CenterHorizontally, modifier = Modifier.fillMaxWidth()) {
            // FillWidth scales the image to the full width and keeps its aspect ratio for the
            // height. The caption doubles as the accessibility description.
            AsyncImage(
                model = ImageRequest.Builder(LocalContext.current).data(block.url).crossfade(true).build(),
                contentDescription = block.caption,
                modifier = Modifier.fillMaxWidth().clip(RoundedCornerShape(10.dp)),
                contentScale = ContentScale.FillWidth
            )
            // A missing caption shows nothing under the image.
            block.caption?.let {
                Text(it, color = colors.secondaryText, fontSize = (13 * scale).sp, fontStyle = FontStyle.Italic, modifier = Modifier.padding(top = 6.dp))
            }
        }
        is ContentBlock.MathBlock -> MathView(block.latex, scale, isDark)
        is ContentBlock.TableBlock -> TableView(block, scale)
        // DividerBlock is matched by equality rather than by is, because it is a single object.
        ContentBlock.DividerBlock -> HorizontalDivider(Modifier.padding(vertical = 8.dp), color = colors.borderColor)
    }
}

/**
 * Lays out one equation as a centred, sideways-scrolling row of the elements that
 * parseMathElements yields. Every piece of text goes through part, which renders it with
 * latexToAnnotated at 17sp times scale, in italics.
 */
@Composable
private fun MathView(latex: String, scale: Float, isDark: Boolean) {
    val colors = LocalAppThemeColors.current
    val size = (17 * scale).sp
    @Composable fun part(s: String) = Text(latexToAnnotated(s), color = colors.primaryText, fontSize = size, fontStyle = FontStyle.Italic)
    Row(
        Modifier.fillMaxWidth().clip(RoundedCornerShape(8.dp)).background(colors.cardBackground)
            .horizontalScroll(rememberScrollState()).padding(horizontal = 12.dp, vertical = 10.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(4.dp, Alignment.CenterHorizontally)
    ) {
        parseMathElements(latex).forEach { element ->
            when (element) {
                is MathElement.Text -> part(element.text)
                is MathElement.Boxed -> Box(Modifier.border(1.dp, colors.headingColor, RoundedCornerShape(4.dp)).padding(6.dp)) { part(element.inner) }
                is MathElement.Fraction -> Column(Modifier.width(IntrinsicSize.Max), horizontalAlignment = Alignment.CenterHorizontally) {
                    // The enclosing column takes the max intrinsic width of numerator and
                    // denominator, so the fraction bar spans the wider of the two.
                    part(element.numerator)
                    HorizontalDivider(thickness = 1.dp, color = colors.primaryText)
                    part(element.denominator)
                }
                is MathElement.Binom -> Row(verticalAlignment = Alignment.CenterVertically) {
                    // The parentheses are drawn at twice the text size so that they reach across
                    // the two stacked lines of top and bottom.
                    Text("(", color = colors.primaryText, fontSize = size * 2)
                    Column(horizontalAlignment = Alignment.CenterHorizontally) { part(element.top); part(element.bottom) }
                    Text(")", color = colors.primaryText, fontSize = size * 2)
                }
            }
        }
    }
}

/**
 * Renders a table with fixed-width cells inside a bordered box that scrolls sideways. The header
 * row sits on the card background, and a divider comes before every body row.
 */
@Composable
private fun TableView(table: ContentBlock.TableBlock, scale: Float) {
    // Each column is 128dp times scale wide (192dp at scale 1.5), and the cell padding sits inside
    // that width.
    val colors = LocalAppThemeColors.current
    // Equal column widths keep the cells of a column aligned from row to row
    val cell = Modifier.width((128 * scale).dp).padding(horizontal = 10.dp, vertical = 8.dp)
    Column(
        Modifier.fillMaxWidth().clip(RoundedCornerShape(8.dp)).border(1.dp, colors.borderColor, RoundedCornerShape(8.dp))
            .horizontalScroll(rememberScrollState())
    ) {
        Row(Modifier.background(colors.cardBackground)) {
            table.headers.forEach { Text(it, cell, color = colors.headingColor, fontSize = (14 * scale).sp, fontWeight = FontWeight.Bold) }
        }
        table.rows.forEachIndexed { r, row ->
            HorizontalDivider(color = colors.borderColor)
            // A row with fewer cells than the header just leaves its right side empty, because
            // every cell has the same width.
            Row {
                row.forEachIndexed { c, value ->
                    val formatted = table.formattedRows.getOrNull(r)?.getOrNull(c)
                    // Cell text prefers the formatted value at the same row and column. It falls
                    // back to the plain string when formattedRows lacks that cell.
                    Text(formatted ?: AnnotatedString(value), cell, color = colors.primaryText, fontSize = (14 * scale).sp)
                }
            }
        }
    }
    // Adds 2dp below the table, on top of the parent column's spacing.
    Spacer(Modifier.height(2.dp))
}
