/*
 * Loads quiz questions over HTTP from the site given by WordPressApi.siteUrl() and turns them into
 * QuizQuestion objects. It first reads a nonce from the quiz page, because every later
 * admin-ajax.php POST sends it as "security". It then settles which subcategories to load, starts
 * a quiz for each, and posts one answer per question to learn the right option and the
 * explanation. A missing nonce or an empty subcategory list ends the fetch with an empty list, and
 * the result is a random sample of at most limit questions.
 */
package com.example.physicsfundamentals.data

import android.text.Html
import android.util.Log
import com.example.physicsfundamentals.data.model.QuizQuestion
import com.example.physicsfundamentals.data.network.WordPressApi
import okhttp3.FormBody
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONObject
import java.util.concurrent.TimeUnit
import java.util.regex.Pattern

/**
 * OkHttp's execute() blocks the calling thread for every request, so the caller's dispatcher
 * decides where the waiting happens. A positive subcategoryId wins over categoryId.
 */
suspend fun fetchLiveQuizQuestionsRemote(
    subcategoryId: Int?,
    categoryId: Int?,
    limit: Int
): List<QuizQuestion> {
    // A new client is built on each call, and the 15-second limits apply to each request, not to
    // the whole fetch. Three subcategories with 10 questions each cost 1 page + 1 subcategory list
    // + 3 starts + 30 answers = 35 requests.
    val client = OkHttpClient.Builder()
        .connectTimeout(15, TimeUnit.SECONDS)
        .readTimeout(15, TimeUnit.SECONDS)
        .build()

    // Scrape the ajax nonce from the quiz page
    val nonce = client.newCall(
        Request.Builder()
            .url(WordPressApi.siteUrl() + "quiz/")
            .header("User-Agent", "Mozilla/5.0 (Windows NT 10.0; Win64; x64)")
            .build()
    ).execute().use { response ->
        if (!response.isSuccessful) return emptyList()
        // A missing body ends the whole fetch with an empty list, the same as a failed status.
        val html = response.body?.string() ?: return emptyList()
        // The pattern captures the quoted value of the "nonce" key in the pq_ajax_object
        // assignment. Because of [^}]*, that key must come before any closing brace in the object
        // literal.
        val matcher = Pattern.compile("var pq_ajax_object\\s*=\\s*\\{[^}]*\"nonce\"\\s*:\\s*\"([^\"]+)\"").matcher(html)
        // When nothing matches, the nonce is an empty string, and the blank check below turns that
        // into an empty result.
        if (matcher.find()) matcher.group(1) else ""
    }

    if (nonce.isBlank()) return emptyList()

    // Find subcategories to query
    val targetSubcats = mutableListOf<Int>()
    // A zero or negative id counts as absent. A positive subcategoryId is used alone, and
    // categoryId is then never queried.
    if (subcategoryId != null && subcategoryId > 0) {
        targetSubcats.add(subcategoryId)
    } else if (categoryId != null && categoryId > 0) {
        val body = FormBody.Builder()
            .add("action", "pq_frontend_get_subcategories")
            .add("security", nonce)
            .add("category_id", categoryId.toString())
            .build()
        // A failed status or an empty body leaves the list empty without throwing. This request
        // has no try around it, so a parse exception from JSONObject reaches the caller.
        client.newCall(
            Request.Builder()
                .url(WordPressApi.siteUrl() + "wp-admin/admin-ajax.php")
                .post(body)
                .header("User-Agent", "Mozilla/5.0 (Windows NT 10.0; Win64; x64)")
                .build()
        ).execute().use { response ->
            if (response.isSuccessful) {
                val respStr = response.body?.string()
                if (!respStr.isNullOrEmpty()) {
                    val json = JSONObject(respStr)
                    val dataArr = json.optJSONArray("data")
                    if (dataArr != null) {
                        for (i in 0 until dataArr.length()) {
                            val obj = dataArr.getJSONObject(i)
                            // Ids that are missing or not numeric become 0 and are skipped. For
                            // example, "id": "12" gives 12, while "id": "x" gives 0.
                            val id = obj.optInt("id", obj.optString("id").toIntOrNull() ?: 0)
                            if (id > 0) {
                                targetSubcats.add(id)
                            }
                        }
                    }
                }
            }
        }
    }

    // Without any positive subcategory id, no quiz can be started.
    if (targetSubcats.isEmpty()) return emptyList()

    // Start quiz for each subcategory and fetch its full array of questions, parsing out the complete JSON
    val fetchedQuestions = mutableListOf<QuizQuestion>()
    // Questions from all subcategories are pooled before the shuffle. With a limit of 5 and two
    // subcategories of 10 questions each, all five may come from one subcategory.
    for (subcatId in targetSubcats) {
        // Each subcategory has its own try, so a failure there is logged below and the loop moves
        // on to the next subcategory.
        try {
            val bodyStart = FormBody.Builder()
                .add("action", "pq_start_quiz")
                .add("security", nonce)
                .add("subcategory_id", subcatId.toString())
                .build()
            client.newCall(
                Request.Builder()
                    .url(WordPressApi.siteUrl() + "wp-admin/admin-ajax.php")
                    .post(bodyStart)
                    .header("User-Agent", "Mozilla/5.0 (Windows NT 10.0; Win64; x64)")
                    .build()
            ).execute().use { responseStart ->
                if (responseStart.isSuccessful) {
                    val startStr = responseStart.body?.string()
                    if (!startStr.isNullOrEmpty()) {
                        val jsonStart = JSONObject(startStr)
                        // The start response must carry success true. Otherwise this subcategory
                        // adds nothing.
                        if (jsonStart.optBoolean("success")) {
                            val dataStart = jsonStart.optJSONObject("data")
                            val questionsArr = dataStart?.optJSONArray("questions")
                            if (questionsArr != null) {
                                for (i in 0 until questionsArr.length()) {
                                    val qObj = questionsArr.getJSONObject(i)
                                    // The same id rule applies as for subcategories: missing or
                                    // non-numeric ids become 0, which the filter below rejects.
                                    val qId = qObj.optInt("id", qObj.optString("id").toIntOrNull() ?: 0)
                                    // Html.fromHtml drops tags and decodes entities, and trim
                                    // removes the line breaks left by block tags. For example,
                                    // "<p>2 &amp; 3</p>" becomes "2 & 3". A missing key reads as
                                    // "", so an empty option is still kept.
                                    val qText = Html.fromHtml(qObj.optString("question_text"), Html.FROM_HTML_MODE_LEGACY).toString().trim()
                                    val opt1 = Html.fromHtml(qObj.optString("option_1"), Html.FROM_HTML_MODE_LEGACY).toString().trim()
                                    val opt2 = Html.fromHtml(qObj.optString("option_2"), Html.FROM_HTML_MODE_LEGACY).toString().trim()
                                    val opt3 = Html.fromHtml(qObj.optString("option_3"), Html.FROM_HTML_MODE_LEGACY).toString().trim()
                                    val opt4 = Html.fromHtml(qObj.optString("option_4"), Html.FROM_HTML_MODE_LEGACY).toString().trim()

                                    // Call pq_submit_answer with dummy option '0' on each question to extract the correct answer index and explanation
                                    // (0 while unknown)
                                    var correctOption = 0
                                    // The explanation stays empty when the submit fails or returns
                                    // none. It is not required for a question to be kept.
                                    var explanation = ""
                                    try {
                                        // Only correct_option and explanation are read from this
                                        // response. Whether the sent choice was judged right is
                                        // ignored.
                                        val bodySubmit = FormBody.Builder()
                                            .add("action", "pq_submit_answer")
                                            .add("security", nonce)
                                            .add("question_id", qId.toString())
                                            .add("selected_option", "0")
                                            .build()
                                        // This costs one extra request per question, so a
                                        // subcategory with 20 questions takes 21 requests in all.
                                        client.newCall(
                                            Request.Builder()
                                                .url(WordPressApi.siteUrl() + "wp-admin/admin-ajax.php")
                                                .post(bodySubmit)
                                                .header("User-Agent", "Mozilla/5.0 (Windows NT 10.0; Win64; x64)")
                                                .build()
                                        ).execute().use { responseSubmit ->
                                            if (responseSubmit.isSuccessful) {
                                                val submitStr = responseSubmit.body?.string()
                                                if (!submitStr.isNullOrEmpty()) {
                                                    val jsonSubmit = JSONObject(submitStr)
                                                    if (jsonSubmit.optBoolean("success")) {
                                                        val dataSubmit = jsonSubmit.optJSONObject("data")
                                                        if (dataSubmit != null) {
                                                            // A missing correct_option reads as 0, and the
                                                            // filter below treats that the same as a failed
                                                            // request.
                                                            correctOption = dataSubmit.optInt("correct_option", 0)
                                                            explanation = Html.fromHtml(dataSubmit.optString("explanation"), Html.FROM_HTML_MODE_LEGACY).toString().trim()
                                                        }
                                                    }
                                                }
                                            }
                                        }
                                    } catch (e: Exception) {
                                        // The answer stays unknown
                                    }

                                    // A question whose answer could not be read is left out
                                    if (qId > 0 && qText.isNotEmpty() && correctOption > 0) {
                                        // When the caller passed null for categoryId, every
                                        // question is labeled with category 1.
                                        fetchedQuestions.add(
                                            QuizQuestion(
                                                id = qId,
                                                categoryId = categoryId ?: 1,
                                                subcategoryId = subcatId,
                                                questionText = qText,
                                                option1 = opt1,
                                                option2 = opt2,
                                                option3 = opt3,
                                                option4 = opt4,
                                                rightAnswer = correctOption,
                                                explanation = explanation
                                            )
                                        )
                                    }
                                }
                            }
                        }
                    }
                }
            }
        } catch (e: Exception) {
            // Only the message is logged, under the tag "DataRepository". Questions already added
            // from earlier subcategories are kept.
            Log.e("DataRepository", "Error fetching quiz questions for subcat $subcatId: ${e.message}")
        }
    }

    // Randomize questions and pick the requested number of questions
    return fetchedQuestions.shuffled().take(limit)
}
