/*
 * Converts an HTML string into the ContentBlock list the renderer draws, in one left-to-right
 * pass. A regex finds each tag or comment. The text between tags is collapsed, entity-decoded and
 * appended through the inline styles currently open. Block-level tags flush the gathered text as a
 * block whose kind depends on the parser flags then in force. The nested helpers share local state
 * (heading level, quote depth, list stack, pre buffer, table rows), so everything runs in document
 * order. Unrecognised tags are ignored, and their text still flows into the current block.
 */
package com.example.physicsfundamentals.ui.common

import android.text.Html
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.LinkAnnotation
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.TextLinkStyles
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.BaselineShift
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.unit.em
import com.example.physicsfundamentals.theme.DarkPrimary
import com.example.physicsfundamentals.theme.LightPrimary

/**
 * Comments are matched lazily. A tag's attribute part may hold quoted values containing ">", so <a
 * title="a>b"> is one match. Group 1 is the slash of a closing tag, group 2 the name and group 3
 * the attributes.
 */
private val tagOrComment = Regex("""<!--.*?-->|<(/?)([a-zA-Z][a-zA-Z0-9]*)((?:[^>"']|"[^"]*"|'[^']*')*)>""", RegexOption.DOT_MATCHES_ALL)
/**
 * The value is double-quoted (group 3), single-quoted (group 4) or bare up to whitespace or ">"
 * (group 5).
 */
private val attribute = Regex("""([a-zA-Z-]+)\s*=\s*("([^"]*)"|'([^']*)'|([^\s>]+))""")
/**
 * Matches hexadecimal and decimal numeric references and named ones, always ending in ";".
 */
private val entity = Regex("""&(#[xX][0-9a-fA-F]+|#\d+|[a-zA-Z][a-zA-Z0-9]*);""")
// Display math written in the text: $$...$$ or \[...\]
private val displayMath = Regex("""\$\$(.+?)\$\$|\\\[(.+?)\\]""", RegexOption.DOT_MATCHES_ALL)

/**
 * Numeric references become their code point, and digits that don't fit an Int leave the reference
 * as written. amp and nbsp are mapped directly, and other names are left to Html.fromHtml.
 */
private fun decodeEntities(s: String): String = entity.replace(s) { m ->
    val name = m.groupValues[1]
    when {
        name.startsWith("#x") || name.startsWith("#X") -> name.drop(2).toIntOrNull(16)?.let { String(Character.toChars(it)) } ?: m.value
        name.startsWith("#") -> name.drop(1).toIntOrNull()?.let { String(Character.toChars(it)) } ?: m.value
        name == "amp" -> "&"
        name == "nbsp" -> " "
        else -> Html.fromHtml(m.value, Html.FROM_HTML_MODE_LEGACY).toString()
    }
}

/**
 * Turns WordPress HTML into content blocks: headings, paragraphs, list items and quotes carry
 * bold, italic, code, scripts and links (as LinkAnnotation.Url, so a tap hands the address to the
 * UriHandler) in their AnnotatedString; pre gives code, img/figure images with captions, $$...$$
 * and \[...\] equations, tables their header and rows, hr dividers. Headings take their
 * HeadingStyle at the given theme and scale.
 */
fun parseHtmlToBlocks(html: String, isDark: Boolean, scale: Float): List<ContentBlock> {
    val blocks = mutableListOf<ContentBlock>()
    val linkColor = if (isDark) DarkPrimary else LightPrimary
    // Replaced rather than cleared by take(), so the builder only ever holds the current block's
    // text.
    var text = AnnotatedString.Builder()
    // Open inline styles and links, applied to each piece of text as it is appended
    val open = mutableListOf<Pair<String, Any>>()
    // Holds the level, 1 to 6, while inside a heading, and 0 otherwise.
    var heading = 0
    // Counts nested blockquotes, and any depth above zero makes text a BlockQuote.
    var quoteDepth = 0
    // Holds one entry per open ul or ol, innermost last.
    val lists = ArrayDeque<IntArray>() // [ordered (1/0), counter]
    // Null for bullet items, so the renderer draws a bullet.
    var listItemNumber: Int? = null
    var inListItem = false
    // Non-null only between <pre> and </pre>. While it is set, text is collected raw here instead
    // of in the builder.
    var pre: StringBuilder? = null
    var preLanguage: String? = null
    var inCaption = false
    // Nesting count of open script, style or noscript tags. Text and tags are dropped while it is
    // above zero.
    var skipDepth = 0
    // Non-null only inside a table. Its last row receives a cell each time </td> or </th> closes.
    var tableRows: MutableList<MutableList<AnnotatedString>>? = null
    var tableHeader: List<AnnotatedString>? = null
    // Set when the current row contains a th, so that on </tr> the row can become the header.
    var rowIsHeader = false

    // Takes the text gathered so far, trimmed, and starts an empty one
    fun take(): AnnotatedString {
        // Trimming works on the AnnotatedString, so the spans keep their offsets. "  a b \n"
        // becomes "a b", and all-whitespace text becomes empty.
        val s = text.toAnnotatedString()
        text = AnnotatedString.Builder()
        val start = s.text.indexOfFirst { !it.isWhitespace() }
        return if (start < 0) AnnotatedString("") else s.subSequence(start, s.text.indexOfLast { !it.isWhitespace() } + 1)
    }

    // Flushes the gathered text as one block, doing nothing when it trims to empty, so calling it
    // at every block tag is harmless. The first matching case wins, in this order: a caption
    // merges into the ImageBlock just added, then heading, list item, quote, paragraph. So text in
    // a li inside a blockquote becomes a ListItem.
    fun endBlock() {
        val t = take()
        if (t.text.isEmpty()) return
        blocks += when {
            inCaption && blocks.lastOrNull() is ContentBlock.ImageBlock -> (blocks.removeAt(blocks.lastIndex) as ContentBlock.ImageBlock).copy(caption = t.text)
            heading > 0 -> {
                val hs = headingStyle(heading, isDark, scale)
                // The heading's own style is wrapped around the inline spans, so formattedText
                // already carries its colour, size and weight.
                val styled = AnnotatedString.Builder().apply {
                    pushStyle(SpanStyle(color = hs.color, fontSize = hs.fontSize, fontWeight = hs.fontWeight)); append(t); pop()
                }.toAnnotatedString()
                ContentBlock.Heading(heading, t.text, styled)
            }
            inListItem -> ContentBlock.ListItem(listItemNumber, t.text, t)
            quoteDepth > 0 -> ContentBlock.BlockQuote(t.text, t)
            else -> ContentBlock.Paragraph(t.text, t)
        }
    }

    // Every open style is pushed around each appended piece and popped right after. So a closing
    // tag only has to drop its entry from open, and mismatched nesting such as <b><i></b></i>
    // still gets the right spans.
    fun appendStyled(piece: AnnotatedString) {
        open.forEach { (_, style) -> if (style is LinkAnnotation) text.pushLink(style) else text.pushStyle(style as SpanStyle) }
        text.append(piece)
        repeat(open.size) { text.pop() }
    }

    // Text goes in with collapsed whitespace and its inline LaTeX formatted; display math splits the block.
    fun appendText(raw: String) {
        // Inside pre only entities are decoded, and spacing and line breaks are kept.
        pre?.let { it.append(decodeEntities(raw)); return }
        var collapsed = decodeEntities(raw.replace(Regex("\\s+"), " "))
        // A leading space is dropped when the block is empty or already ends in whitespace, so "a
        // " followed by " b" across a tag gives "a b".
        if (collapsed.startsWith(" ") && (text.length == 0 || text.toAnnotatedString().text.last().isWhitespace())) collapsed = collapsed.drop(1)
        if (collapsed.isEmpty()) return
        var last = 0
        // Each display equation ends the current block and becomes a MathBlock. So "x $$E=mc^2$$
        // y" yields a paragraph "x" and a MathBlock "E=mc^2", and leaves "y" to start the next
        // block.
        displayMath.findAll(collapsed).forEach { m ->
            appendStyled(formatLatexMathSpan(collapsed.substring(last, m.range.first), isDark))
            endBlock()
            // Only one of the two alternatives' groups is non-empty, and that one holds the
            // equation.
            blocks += ContentBlock.MathBlock(m.groupValues.drop(1).first { it.isNotEmpty() }.trim())
            last = m.range.last + 1
        }
        appendStyled(formatLatexMathSpan(collapsed.substring(last), isDark))
    }

    // Removes the most recent entry with that tag name. A closing tag with no open entry changes
    // nothing.
    fun closeInline(tag: String) { open.indexOfLast { it.first == tag }.takeIf { it >= 0 }?.let { open.removeAt(it) } }

    // pos marks the end of the last tag, so the text before each match runs from pos to the
    // match's start.
    var pos = 0
    for (m in tagOrComment.findAll(html)) {
        if (skipDepth == 0 && m.range.first > pos) appendText(html.substring(pos, m.range.first))
        pos = m.range.last + 1
        // Comments still advance pos, so their text is never appended.
        if (m.value.startsWith("<!--")) continue
        val closing = m.groupValues[1] == "/"
        val tag = m.groupValues[2].lowercase()
        // Keys are lowercased and values entity-decoded. When an attribute repeats, associate
        // keeps the last one.
        val attrs = attribute.findAll(m.groupValues[3]).associate { a ->
            a.groupValues[1].lowercase() to decodeEntities(a.groupValues[3].ifEmpty { a.groupValues[4].ifEmpty { a.groupValues[5] } })
        }
        // The count never drops below zero, so a stray closing tag can't cancel a later opening
        // one.
        if (tag == "script" || tag == "style" || tag == "noscript") { skipDepth = (skipDepth + if (closing) -1 else 1).coerceAtLeast(0); continue }
        if (skipDepth > 0) continue
        // Inside pre every tag except pre is consumed here. br adds a newline, and a code class
        // such as "language-kotlin" sets preLanguage to "kotlin".
        if (pre != null && tag != "pre") {
            if (tag == "br") pre.append('\n')
            if (tag == "code" && !closing) attrs["class"]?.let { Regex("language-(\\w+)").find(it) }?.let { preLanguage = it.groupValues[1] }
            continue
        }
        // Block tags end the current block. Inside a table, p, div and the like don't, so a cell
        // keeps gathering text until its </td>. A heading's level is its digit, so "h3" gives 3.
        when (tag) {
            "p", "div", "section", "article", "figure", "header", "footer" -> if (tableRows == null) endBlock()
            "h1", "h2", "h3", "h4", "h5", "h6" -> { endBlock(); heading = if (closing) 0 else tag[1] - '0' }
            "blockquote" -> { endBlock(); quoteDepth = (quoteDepth + if (closing) -1 else 1).coerceAtLeast(0) }
            "ul", "ol" -> {
                endBlock()
                // An ordered list's counter starts one below its start attribute, so <ol
                // start="5"> numbers its first item 5. Without start, the first item is 1.
                if (closing) lists.removeLastOrNull() else lists.addLast(intArrayOf(if (tag == "ol") 1 else 0, (attrs["start"]?.toIntOrNull() ?: 1) - 1))
                // Text right after a list tag is not part of any item.
                inListItem = false
            }
            "li" -> {
                endBlock()
                inListItem = !closing
                // Only the innermost list numbers the item, and its counter is incremented in
                // place, so sibling items count on. Bullet lists, and a li outside any list, give
                // null.
                if (!closing) listItemNumber = lists.lastOrNull()?.let { if (it[0] == 1) ++it[1] else null }
            }
            "pre" -> if (closing) {
                // Newlines at either end of the code are trimmed, and inner ones are kept.
                blocks += ContentBlock.CodeBlock(pre.toString().trim('\n'), preLanguage)
                pre = null
            } else { endBlock(); pre = StringBuilder(); preLanguage = null }
            "figcaption" -> { endBlock(); inCaption = !closing }
            "hr" -> { endBlock(); blocks += ContentBlock.DividerBlock }
            "img" -> {
                // data-src is preferred over src. Blank sources and data: URIs add nothing.
                val src = attrs["data-src"] ?: attrs["src"]
                if (!src.isNullOrBlank() && !src.startsWith("data:")) {
                    endBlock()
                    // A formula drawn as an image carries its LaTeX in alt
                    val alt = attrs["alt"].orEmpty()
                    // An image whose class contains "latex" and that has alt text becomes an
                    // equation, with $ and spaces stripped from both ends: alt "$x^2$" gives
                    // "x^2".
                    blocks += if (attrs["class"].orEmpty().contains("latex") && alt.isNotBlank()) ContentBlock.MathBlock(alt.trim('$', ' '))
                    else ContentBlock.ImageBlock(src, null)
                }
            }
            "br" -> text.append("\n")
            "table" -> if (closing) {
                // Without a th row, the first row is the header and the rest are the body. With
                // one, every remaining row is body. A table with no rows adds nothing.
                val rows = tableRows.orEmpty()
                val header = tableHeader ?: rows.firstOrNull()
                val body = if (tableHeader == null) rows.drop(1) else rows
                // Headers and rows are stored as plain strings. The body's AnnotatedStrings are
                // passed along too, so cells keep their inline formatting.
                if (header != null) blocks += ContentBlock.TableBlock(header.map { it.text }, body.map { r -> r.map { it.text } }, body)
                tableRows = null
            } else { endBlock(); tableRows = mutableListOf(); tableHeader = null }
            "tr" -> if (!closing) { rowIsHeader = false; tableRows?.add(mutableListOf()) }
                else if (rowIsHeader && tableHeader == null) tableHeader = tableRows?.removeLastOrNull()
            "td", "th" -> if (closing) tableRows?.lastOrNull()?.add(take()) else { take(); rowIsHeader = rowIsHeader || tag == "th" }
            "strong", "b" -> if (closing) closeInline(tag) else open += tag to SpanStyle(fontWeight = FontWeight.Bold)
            "em", "i", "cite" -> if (closing) closeInline(tag) else open += tag to SpanStyle(fontStyle = FontStyle.Italic)
            "u", "ins" -> if (closing) closeInline(tag) else open += tag to SpanStyle(textDecoration = TextDecoration.Underline)
            "s", "del" -> if (closing) closeInline(tag) else open += tag to SpanStyle(textDecoration = TextDecoration.LineThrough)
            "code", "kbd" -> if (closing) closeInline(tag) else open += tag to SpanStyle(fontFamily = FontFamily.Monospace)
            "sup", "sub" -> if (closing) closeInline(tag) else
                open += tag to SpanStyle(baselineShift = if (tag == "sup") BaselineShift.Superscript else BaselineShift.Subscript, fontSize = 0.75.em)
            "a" -> if (closing) closeInline(tag) else attrs["href"]?.takeIf { it.isNotBlank() }?.let {
                // Links without a non-blank href push nothing, so their text stays plain.
                open += tag to LinkAnnotation.Url(it, TextLinkStyles(SpanStyle(color = linkColor, textDecoration = TextDecoration.Underline)))
            }
        }
    }
    // Text after the last tag is appended like any other text.
    if (skipDepth == 0 && pos < html.length) appendText(html.substring(pos))
    // Flushes whatever the last block still holds.
    endBlock()
    return blocks
}
