/*
 * Scrapes the calculator page's HTML with regular expressions and turns each card article into an
 * InteractiveItem with a title, link, id, image, category and description. Each field has a
 * fallback when its markup is missing. Safeguard cards are skipped, and so are cards without a
 * usable link or real title. Any exception stops parsing, and the items collected so far are still
 * returned, so callers get an empty or partial list rather than an error.
 */
package com.example.physicsfundamentals.data

import android.text.Html
import com.example.physicsfundamentals.data.model.InteractiveItem
import com.example.physicsfundamentals.data.network.WordPressApi

suspend fun fetchLiveCalculators(): List<InteractiveItem> {
    val items = mutableListOf<InteractiveItem>()
    try {
        val response = WordPressApi.service.getCalculatorPageHtml()
        val html = response.string()

        // The lazy capture with DOT_MATCHES_ALL takes each card's inner HTML, across line breaks,
        // up to the first closing article tag.
        val articleRegex =
            Regex("""<article[^>]*class="[^"]*pfc-card[^"]*"[^>]*>(.*?)</article>""", RegexOption.DOT_MATCHES_ALL)
        val safeguardRegex = Regex("""pfc-ucss-safeguard""")
        val articles = articleRegex.findAll(html).toList()

        articles.forEachIndexed { index, match ->
            val cardHtml = match.groupValues[1]

            // A card with the safeguard marker anywhere in it is dropped; the labelled return
            // skips only this card.
            if (safeguardRegex.containsMatchIn(cardHtml)) {
                return@forEachIndexed
            }

            // Title and link from the card heading
            val titleRegex = Regex("""<h3[^>]*class="[^"]*pfc-card-title[^"]*"[^>]*>\s*<a[^>]*href="([^"]+)"[^>]*>([^<]+)</a>""", RegexOption.DOT_MATCHES_ALL)
            val titleMatch = titleRegex.find(cardHtml)

            val (url, title) = if (titleMatch != null) {
                val rawUrl = titleMatch.groupValues[1].trim()
                val rawTitle = titleMatch.groupValues[2].trim()
                // Decodes HTML entities in the title, e.g. "&amp;" becomes "&".
                val parsedTitle = Html.fromHtml(rawTitle, Html.FROM_HTML_MODE_LEGACY).toString().trim()
                Pair(rawUrl, parsedTitle)
            } else {
                // Without a title heading, take the link from the launch button
                val urlMatchFallback = Regex("""<a[^>]*href="([^"]+)"[^>]*class="[^"]*pfc-btn-launch[^"]*"""").find(cardHtml)
                // With no launch button the URL is empty, and the check below then rejects the
                // card.
                val extractedUrl = urlMatchFallback?.groupValues?.get(1)?.trim() ?: ""
                Pair(extractedUrl, "Calculator")
            }

            // Guard against uninitialized literal "Title" tags or missing URLs
            if (url.isBlank() || url == "#" || title.equals("Title", ignoreCase = true)) {
                return@forEachIndexed
            }

            val idMatch = Regex("""data-id="(\d+)"""").find(cardHtml)
            // Without a numeric data-id, the id comes from the card's position among all matched
            // articles, skipped ones included, so the third article becomes calc_3.
            val id = idMatch?.groupValues?.get(1) ?: "calc_${index + 1}"

            val defaultThumb = "https://calc-portal.example/wp-content/plugins/calculator-manager/assets/images/default-thumbnail.jpg"
            // data-src is preferred over src; if there is no image, or it is an inline data: URI,
            // defaultThumb is used.
            var imageUrl =
                Regex("""<img[^>]+data-src="([^"]+)"""").find(cardHtml)?.groupValues?.get(1)
                    ?: Regex("""<img[^>]+src="([^"]+)"""").find(cardHtml)?.groupValues?.get(1)
            if (imageUrl == null || imageUrl.startsWith("data:")) imageUrl = defaultThumb

            val categoryMatch = Regex("""<span[^>]*class="[^"]*pfc-badge-cat[^"]*"[^>]*>([^<]+)</span>""").find(cardHtml)
            // Without a category badge, the lowercased title is checked against the keyword lists
            // in order and the first hit wins, so "Heat Engine Light" gives Thermodynamics; a
            // title with no match gives Mechanics.
            val category = categoryMatch?.groupValues?.get(1)?.trim() ?: run {
                val lower = title.lowercase()
                when {
                    listOf("thermo", "heat", "temp").any { lower.contains(it) } -> "Thermodynamics"
                    listOf("electro", "magnet", "current", "circuit").any { lower.contains(it) } -> "Electromagnetism"
                    listOf("optics", "lens", "mirror", "light").any { lower.contains(it) } -> "Optics"
                    listOf("quantum", "relativity", "nuclear").any { lower.contains(it) } -> "Modern Physics"
                    listOf("wave", "sound", "doppler").any { lower.contains(it) } -> "Waves & Sound"
                    listOf("oscillat", "pendulum", "shm").any { lower.contains(it) } -> "Oscillations"
                    listOf("semiconductor", "gate", "diode").any { lower.contains(it) } -> "Electronics"
                    listOf("astro", "stellar", "gravity").any { lower.contains(it) } -> "Astrophysics"
                    else -> "Mechanics"
                }
            }

            val descMatch = Regex("""<p[^>]*class="[^"]*pfc-card-desc[^"]*"[^>]*>(.*?)</p>""", RegexOption.DOT_MATCHES_ALL).find(cardHtml)
            // The description is converted from HTML to plain text, which drops inner tags and
            // decodes entities; if the paragraph is missing, the description is empty.
            val desc = descMatch?.groupValues?.get(1)?.let { Html.fromHtml(it, Html.FROM_HTML_MODE_LEGACY).toString().trim() } ?: ""

            items.add(InteractiveItem(id, title, desc, imageUrl, category, url))
        }
    } catch (e: Exception) {
        e.printStackTrace()
    }
    return items
}
