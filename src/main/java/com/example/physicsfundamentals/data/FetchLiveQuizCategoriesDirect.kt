/*
 * Builds the quiz category list by downloading the site's quiz page and pulling a nonce and the
 * category dropdown out of its HTML with regular expressions. It then posts one AJAX request per
 * category to load that category's subcategories. The nonce from the page gates every subcategory
 * call; without it, categories are still returned but have no subcategories. Each category's
 * question total is the sum of its loaded subcategory counts. All calls are blocking OkHttp
 * executes.
 */
package com.example.physicsfundamentals.data

import android.text.Html
import android.util.Log

import com.example.physicsfundamentals.data.model.QuizCategory
import com.example.physicsfundamentals.data.model.QuizSubcategory
import com.example.physicsfundamentals.data.network.WordPressApi

import java.util.concurrent.TimeUnit
import java.util.regex.Pattern

import okhttp3.FormBody
import okhttp3.OkHttpClient
import okhttp3.Request

import org.json.JSONObject

// Scrapes the quiz page for categories and loads each category's subcategories through the site's AJAX endpoint
suspend fun fetchLiveQuizCategoriesRemote(): List<QuizCategory> {
    // One client with 15-second connect and read timeouts is shared by the page request and every
    // per-category AJAX request.
    val client = OkHttpClient.Builder()
        .connectTimeout(15, TimeUnit.SECONDS)
        .readTimeout(15, TimeUnit.SECONDS)
        .build()

    val categories = mutableListOf<QuizCategory>()
    
    // Fetch the main page to extract categories dropdown and the security nonce
    val htmlRequest = Request.Builder()
        .url(WordPressApi.siteUrl() + "quiz/")
        .header("User-Agent", "Mozilla/5.0 (Windows NT 10.0; Win64; x64)")
        .build()
        
    // A non-success status or a missing body ends the whole function with an empty list.
    // Exceptions from this call are not caught here and reach the caller.
    val htmlContent = client.newCall(htmlRequest).execute().use { response ->
        if (!response.isSuccessful) return emptyList()
        response.body?.string() ?: return emptyList()
    }
    
    // Extract nonce
    val nonceMatcher = Pattern.compile("var pq_ajax_object\\s*=\\s*\\{[^}]*\"nonce\"\\s*:\\s*\"([^\"]+)\"").matcher(htmlContent)
    // Stays empty when the script variable isn't found, which later skips every subcategory
    // request.
    val nonce = if (nonceMatcher.find()) nonceMatcher.group(1) else ""
    
    // Extract categories from select tag
    val selectMatcher = Pattern.compile("<select[^>]*id=[\"']pq-category-select[\"'][\\s\\S]*?</select>", Pattern.CASE_INSENSITIVE).matcher(htmlContent)
    // If no select with that id is found, the whole page is scanned, so matching options anywhere
    // on it are read.
    val selectBlock = if (selectMatcher.find()) selectMatcher.group(0) else htmlContent
    
    // The \d+ value rules out options with empty or non-numeric values, and text containing a
    // nested tag doesn't match.
    val selectOptionMatcher = Pattern.compile("<option\\s+value=\"(\\d+)\">([^<]+)</option>").matcher(selectBlock)
    
    while (selectOptionMatcher.find()) {
        val catIdStr = selectOptionMatcher.group(1) ?: continue
        val catId = catIdStr.toIntOrNull() ?: continue
        // Decodes entities in the label, e.g. "Heat &amp; Light" becomes "Heat & Light".
        val catName = Html.fromHtml(selectOptionMatcher.group(2) ?: "", Html.FROM_HTML_MODE_LEGACY).toString().trim()
        
        // Drops the placeholder entry by its visible label.
        if (catName.isEmpty() || catName.equals("Choose Category", ignoreCase = true)) continue
        
        val activeSubcategories = mutableListOf<QuizSubcategory>()
        
        // Fetch subcategories
        if (!nonce.isNullOrBlank()) {
            // A failure for one category, such as bad JSON or an I/O error, is logged. The
            // category is still added, with an empty subcategory list.
            try {
                val ajaxBody = FormBody.Builder()
                    .add("action", "pq_frontend_get_subcategories")
                    .add("security", nonce)
                    .add("category_id", catId.toString())
                    .build()
                    
                val ajaxRequest = Request.Builder()
                    .url(WordPressApi.siteUrl() + "wp-admin/admin-ajax.php")
                    .post(ajaxBody)
                    .header("User-Agent", "Mozilla/5.0 (Windows NT 10.0; Win64; x64)")
                    .build()
                    
                client.newCall(ajaxRequest).execute().use { ajaxResponse ->
                    if (ajaxResponse.isSuccessful) {
                        val jsonStr = ajaxResponse.body?.string()
                        if (!jsonStr.isNullOrEmpty()) {
                            val jsonObj = JSONObject(jsonStr)
                            if (jsonObj.optBoolean("success", false)) {
                                val dataArray = jsonObj.optJSONArray("data")
                                if (dataArray != null) {
                                    for (j in 0 until dataArray.length()) {
                                        val subObj = dataArray.getJSONObject(j)
                                        // An id that can't be read as a number falls back to 0 and
                                        // is then rejected by the check below.
                                        val subIdVal = subObj.optInt("id", subObj.optString("id").toIntOrNull() ?: 0)
                                        val subNameVal = Html.fromHtml(subObj.optString("name"), Html.FROM_HTML_MODE_LEGACY).toString().trim()
                                        val subSlugVal = subObj.optString("slug")
                                        // A missing count defaults to 10, and that default feeds
                                        // the category total.
                                        val subCountVal = subObj.optInt("question_count", 10)
                                        
                                        if (subIdVal > 0 && subNameVal.isNotEmpty()) {
                                            activeSubcategories.add(QuizSubcategory(subIdVal, subNameVal, subSlugVal, subCountVal))
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            } catch (e: Exception) {
                Log.e("DataRepository", "Error fetching subcategories for cat $catId: ${e.message}")
            }
        }
        
        // The slug replaces only spaces, so "Modern Physics" becomes "modern-physics".
        // Subcategories with counts 12 and 8 give a total of 20.
        categories.add(QuizCategory(
            id = catId, 
            name = catName, 
            slug = catName.lowercase().replace(" ", "-"), 
            totalQuestions = activeSubcategories.sumOf { it.questionCount },
            subcategories = activeSubcategories
        ))
    }
    
    // Categories keep the order of their options in the page.
    return categories
}
