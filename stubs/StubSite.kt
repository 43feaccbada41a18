// Stand-in for the app's WordPress site, for tests and the start launcher only (not the real site):
// a small HTTP server on 127.0.0.1 that serves the REST endpoints of WordPressApi, the calculators
// page and the quiz page with its admin-ajax actions, from site-data.json in this folder.
package com.example.physicsfundamentals.stubs

import com.google.gson.Gson
import com.google.gson.GsonBuilder
import com.google.gson.JsonArray
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.google.gson.JsonPrimitive
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.text.SimpleDateFormat
import java.util.Base64
import java.util.Date
import java.util.UUID
import java.util.concurrent.Executors

/** One account of the stand-in site. */
class StubUser(val id: Int, val username: String, val email: String, val password: String) {
    internal val tokenSet = mutableSetOf<String>()
    internal val blogs = LinkedHashMap<Int, JsonObject>()
    internal val labs = LinkedHashSet<String>()
    val tokens: Set<String> get() = synchronized(StubSite) { tokenSet.toSet() }
    val savedBlogIds: List<Int> get() = synchronized(StubSite) { blogs.keys.toList() }
    val activeLabs: List<String> get() = synchronized(StubSite) { labs.toList() }
}

object StubSite {
    private const val PROPERTY = "physicsfundamentals.site.url"
    private const val NS = "wp-json/physics-app/v1/"
    private const val NONCE = "5f2c9a7e1b"
    private val gson: Gson = GsonBuilder().disableHtmlEscaping().create()
    private var server: HttpServer? = null

    var url: String = ""
        private set
    var settings = JsonObject()
        private set
    private var data = JsonObject()
    private var posts = listOf<JsonObject>()
    private val userList = mutableListOf<StubUser>()
    private val reviewList = mutableListOf<JsonObject>()
    private val deviceList = mutableListOf<JsonObject>()
    private val resetList = mutableListOf<String>()
    private val requestLog = mutableListOf<String>()
    private var failing = listOf<String>()

    val users: List<StubUser> get() = synchronized(this) { userList.toList() }
    val reviews: List<JsonObject> get() = synchronized(this) { reviewList.map { it.deepCopy() } }
    val devices: List<JsonObject> get() = synchronized(this) { deviceList.map { it.deepCopy() } }
    val resetRequests: List<String> get() = synchronized(this) { resetList.toList() }
    val requests: List<String> get() = synchronized(this) { requestLog.toList() }

    fun user(loginOrEmail: String): StubUser? = synchronized(this) { findUser(loginOrEmail) }

    /** Titles (HTML, as served) of all posts, newest first; the start launcher looks for them on Home. */
    internal fun postTitles(): List<String> = synchronized(this) { posts.map { it.getAsJsonObject("title").str("rendered") } }

    /** Starts the site once (later calls return its address) and points the app at it. */
    @Synchronized
    fun start(port: Int = 0): String {
        if (server == null) {
            val s = HttpServer.create(InetSocketAddress("127.0.0.1", port), 0)
            s.createContext("/") { handle(it) }
            s.executor = Executors.newCachedThreadPool { r -> Thread(r, "stub-site").apply { isDaemon = true } }
            s.start()
            server = s
            url = "http://127.0.0.1:${s.address.port}/"
            reset()
        }
        System.setProperty(PROPERTY, url)
        return url
    }

    /** Reloads site-data.json: fresh users, reviews, tokens, devices, settings; no failures. */
    @Synchronized
    fun reset() {
        val raw = StubSite::class.java.getResourceAsStream("/site-data.json")!!.reader().readText()
        data = JsonParser.parseString(raw.replace("{site}", url)).asJsonObject
        settings = data.getAsJsonObject("settings")
        posts = buildPosts()
        userList.clear(); reviewList.clear(); deviceList.clear(); resetList.clear(); requestLog.clear()
        failing = emptyList()
        data.getAsJsonArray("users").map { it.asJsonObject }.forEach { u ->
            userList += StubUser(u["id"].asInt, u.str("username"), u.str("email"), u.str("password")).apply {
                u.getAsJsonArray("saved_blogs").forEach { id -> blogs[id.asInt] = JsonObject().apply { addProperty("id", id.asInt) } }
                u.getAsJsonArray("active_labs").forEach { labs += it.asString }
            }
        }
        data.getAsJsonArray("reviews").forEach { reviewList += it.asJsonObject }
    }

    /** Puts a notice on top of the notifications list (newest first) until reset(). */
    @Synchronized
    fun addNotification(id: Long, title: String, type: String = "news", targetUrl: String = "") {
        val notice = obj("id" to id, "title" to title, "message" to title, "type" to type, "target_id" to 0, "target_url" to targetUrl, "created_at" to now())
        data.add("notifications", JsonArray().apply { add(notice); addAll(data.getAsJsonArray("notifications")) })
    }

    /** Requests whose "path?query" contains one of these fragments, or whose admin-ajax action is one, answer HTTP 500; none clears. */
    @Synchronized
    fun failPaths(vararg fragments: String) {
        failing = fragments.toList()
    }

    // ---- HTTP plumbing ----

    private class Req(val method: String, val path: String, val query: Map<String, String>, val body: JsonObject, val auth: String?) {
        /**
         * A key present both in the query string and in a JSON body resolves to the query value
         * here, whereas WordPress gives a JSON body precedence over query parameters.
         */
        fun p(vararg keys: String): String? = keys.firstNotNullOfOrNull { k ->
            (query[k] ?: body[k]?.takeIf { it.isJsonPrimitive }?.asString)?.trim()?.takeIf { it.isNotEmpty() }
        }
        fun flag(key: String) = p(key)?.lowercase() in setOf("true", "1", "yes")
        fun arr(key: String): JsonArray? = body[key]?.takeIf { it.isJsonArray }?.asJsonArray
    }

    private class Res(val status: Int, val body: String, val type: String = "application/json; charset=UTF-8",
                      val headers: Map<String, String> = emptyMap(), val bytes: ByteArray? = null)

    private fun handle(ex: HttpExchange) {
        val res = try {
            val rawQuery = ex.requestURI.rawQuery ?: ""
            val text = ex.requestBody.readBytes().toString(Charsets.UTF_8)
            // A body counts as JSON here whenever it starts with "{", whatever its Content-Type,
            // while WordPress parses a JSON body only when the request is sent as
            // application/json.
            val isJson = text.trimStart().startsWith("{")
            val query = parseForm(rawQuery) + if (isJson) emptyMap() else parseForm(text)
            val body = if (isJson) JsonParser.parseString(text).asJsonObject else JsonObject()
            val auth = ex.requestHeaders.getFirst("Authorization")?.removePrefix("Bearer")?.trim()
                ?: ex.requestHeaders.getFirst("X-Session-Token") ?: body["session_token"]?.takeIf { it.isJsonPrimitive }?.asString
            val req = Req(ex.requestMethod, ex.requestURI.path.trimStart('/'), query, body, auth?.takeIf { it.isNotBlank() })
            synchronized(this) {
                val line = "${req.method} /${req.path}" + if (rawQuery.isEmpty()) "" else "?" + URLDecoder.decode(rawQuery, "UTF-8")
                requestLog += line
                if (failing.any { line.contains(it) || it == req.p("action") }) error(500, "stub_failure", "Failure switched on by the test.")
                else route(req)
            }
        } catch (e: Exception) {
            error(500, "internal_error", e.toString())
        }
        val bytes = res.bytes ?: res.body.toByteArray()
        ex.responseHeaders.add("Content-Type", res.type)
        res.headers.forEach { (k, v) -> ex.responseHeaders.add(k, v) }
        ex.sendResponseHeaders(res.status, if (bytes.isEmpty()) -1 else bytes.size.toLong())
        ex.responseBody.use { it.write(bytes) }
    }

    private fun parseForm(s: String): Map<String, String> = s.split('&').filter { it.isNotEmpty() }.associate {
        val (k, v) = (it.split('=', limit = 2) + "")
        URLDecoder.decode(k, "UTF-8") to URLDecoder.decode(v, "UTF-8")
    }

    private fun json(el: JsonElement, status: Int = 200, headers: Map<String, String> = emptyMap()) =
        Res(status, gson.toJson(el), headers = headers)

    private fun error(status: Int, code: String, message: String) =
        json(obj("code" to code, "message" to message, "data" to obj("status" to status)), status)

    private fun fail(status: Int, message: String) = json(obj("success" to false, "message" to message), status)

    private fun obj(vararg pairs: Pair<String, Any?>) = JsonObject().apply {
        pairs.forEach { (k, v) -> add(k, if (v is JsonElement) v else gson.toJsonTree(v)) }
    }

    private fun JsonObject.str(key: String) = this[key]?.takeIf { it.isJsonPrimitive }?.asString ?: ""
    private fun List<JsonElement>.toArray() = JsonArray().also { a -> forEach { a.add(it) } }

    private fun route(r: Req): Res {
        val get = r.method == "GET"
        val path = r.path.trimEnd('/')
        if (path.startsWith(NS)) return when (path.removePrefix(NS) to get) {
            "featured-articles" to true -> json(posts.filter { it["featured"].asBoolean }.toArray())
            "simulators" to true -> labPosts(r, "Simulators")
            "games" to true -> labPosts(r, "Games")
            "calculators" to true -> labPosts(r, "Calculators")
            "app-settings" to true -> json(settings.deepCopy().apply { addProperty("server_time", now()) })
            "auth/login" to false -> login(r)
            "auth/register" to false -> register(r)
            "auth/reset-password" to false -> resetPassword(r)
            "auth/delete-account" to false -> deleteAccount(r)
            "user-meta" to true -> userMeta(r, false)
            "user-meta" to false -> userMeta(r, true)
            "reviews" to true -> listReviews(r)
            "reviews" to false -> submitReview(r)
            "notifications" to true -> data.getAsJsonArray("notifications").let { json(obj("success" to true, "count" to it.size(), "notifications" to it)) }
            "device-token" to false -> registerDevice(r)
            "quiz/categories" to true -> quizCategories().let { json(obj("success" to true, "count" to it.size, "categories" to it.toArray())) }
            "quiz/questions" to true -> quizQuestions(r)
            "modules" to true -> modules()
            "labs-catalog" to true -> json(obj("labs" to labs().map { labCatalogItem(it) }.toArray()))
            else -> error(404, "rest_no_route", "No route was found matching the URL and request method.")
        }
        return when {
            get && path == "wp-json/wp/v2/posts" -> listPosts(r)
            get && path.startsWith("wp-json/wp/v2/posts/") -> posts.firstOrNull { it["id"].asString == path.substringAfterLast('/') }
                ?.let { json(it) } ?: error(404, "rest_post_invalid_id", "Invalid post ID.")
            // Every category comes back in one array with no page or per_page handling and no
            // X-WP-Total headers, unlike WordPress, which pages terms (10 per page by default) and
            // sends those headers.
            get && path == "wp-json/wp/v2/categories" -> json(categories())
            // The slug filter compares the whole parameter to one slug, while WordPress reads slug
            // as a comma-separated list; pages also come back all at once without paging headers,
            // unlike WordPress, which pages this endpoint like posts.
            get && path == "wp-json/wp/v2/pages" -> json(data.getAsJsonArray("pages").map { it.asJsonObject }
                .filter { r.p("slug") == null || it.str("slug") == r.p("slug") }.map { postJson(it, "page") }.toArray())
            get && path == "calculators" -> html(calculatorsPage())
            get && path == "quiz" -> html(quizPage(), "Quiz")
            // Only non-GET requests reach admin-ajax.php here, and a GET falls through to the 404
            // page; WordPress admin-ajax.php also runs actions sent by GET.
            !get && path == "wp-admin/admin-ajax.php" -> ajax(r)
            // Any path under wp-content/uploads answers 200 with the same png bytes, while a real
            // WordPress server answers 404 for a file that does not exist.
            get && path.startsWith("wp-content/uploads/") -> Res(200, "", "image/png", bytes = png)
            get && labs().any { it.str("url").removePrefix(url).trimEnd('/') == path } -> labs().first { it.str("url").removePrefix(url).trimEnd('/') == path }
                .let { html("<h1>${it.str("title")}</h1><p>${it.str("desc")}</p><canvas id=\"lab\"></canvas>", it.str("title")) }
            else -> Res(404, "<html><body><h1>Not Found</h1></body></html>", "text/html; charset=UTF-8")
        }
    }

    // ---- posts, pages, categories ----

    private fun now() = SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(Date())

    private fun postJson(p: JsonObject, type: String = "post") = obj(
        "id" to p["id"].asInt, "date" to p.str("date").ifEmpty { "2026-01-01T09:00:00" }, "slug" to p.str("slug"),
        "type" to type, "status" to "publish", "link" to "$url${p.str("slug")}/",
        "title" to obj("rendered" to p.str("title")), "content" to obj("rendered" to p.str("content"), "protected" to false),
        "excerpt" to obj("rendered" to p.str("excerpt")), "categories" to (p["categories"] ?: JsonArray()),
        "sticky" to (p["sticky"]?.asBoolean ?: false), "featured" to (p["featured"]?.asBoolean ?: false),
        "featured_media" to 0, "featured_image_url" to "${url}wp-content/uploads/post-${p["id"].asInt}.png"
    )

    private fun buildPosts(): List<JsonObject> {
        val extra = data.getAsJsonObject("extra_posts")
        val generated = (1..extra["count"].asInt).map { n ->
            obj("id" to extra["first_id"].asInt + n - 1, "date" to "2026-01-%02dT09:00:00".format(29 - n),
                "slug" to "practice-problem-$n", "title" to extra.str("title").format(n),
                "content" to extra.str("content").format(n), "excerpt" to "<p>Problem $n.</p>",
                "categories" to JsonArray().apply { add(extra["category"].asInt) })
        }
        return (data.getAsJsonArray("posts").map { it.asJsonObject } + generated).map { postJson(it) }.sortedByDescending { it.str("date") }
    }

    /** WordPress paging: X-WP-Total headers, and error 400 for a page past the last one. */
    private fun paged(items: List<JsonObject>, r: Req, mapper: (JsonObject) -> JsonObject = { it }): Res {
        val perPage = r.p("per_page")?.toIntOrNull() ?: 10
        val page = r.p("page")?.toIntOrNull() ?: 1
        if (perPage !in 1..100 || page < 1) return error(400, "rest_invalid_param", "Invalid parameter(s): page, per_page")
        val pages = (items.size + perPage - 1) / perPage
        if (page > maxOf(pages, 1)) return error(400, "rest_post_invalid_page_number",
            "The page number requested is larger than the number of pages available.")
        val slice = items.drop((page - 1) * perPage).take(perPage).map(mapper)
        return json(slice.toArray(), headers = mapOf("X-WP-Total" to "${items.size}", "X-WP-TotalPages" to "$pages"))
    }

    private fun listPosts(r: Req): Res {
        var list = posts
        r.p("categories")?.let { c -> val ids = c.split(',').map { it.trim() }; list = list.filter { p -> p["categories"].asJsonArray.any { it.asString in ids } } }
        r.p("sticky")?.let { s -> list = list.filter { it["sticky"].asBoolean == (s == "true" || s == "1") } }
        r.p("include")?.let { inc -> val ids = inc.split(','); list = list.filter { it["id"].asString in ids } }
        r.p("search")?.lowercase()?.let { q -> list = list.filter { p -> listOf("title", "content", "excerpt").any { p.getAsJsonObject(it).str("rendered").lowercase().contains(q) } } }
        // Only categories, sticky, include, search, order, page and per_page are read; WordPress
        // also applies parameters such as orderby, exclude or status, which this stub ignores.
        if (r.p("order") == "asc") list = list.reversed()
        return paged(list, r)
    }

    private fun categories() = data.getAsJsonArray("categories").map { it.asJsonObject.deepCopy() }.onEach { c ->
        c.addProperty("count", posts.count { p -> p["categories"].asJsonArray.any { it.asInt == c["id"].asInt } })
    }.toArray()

    // ---- labs ----

    private fun labs() = data.getAsJsonArray("labs").map { it.asJsonObject }

    private fun labPosts(r: Req, category: String) = paged(labs().filter { it.str("category") == category }, r) { l ->
        obj("id" to l["id"].asInt, "slug" to l.str("url").trimEnd('/').substringAfterLast('/'), "link" to l.str("url"),
            "title" to obj("rendered" to l.str("title")), "excerpt" to obj("rendered" to l.str("desc")),
            "featured_image_url" to "${url}wp-content/uploads/lab-${l.str("id")}.png")
    }

    private fun labCatalogItem(l: JsonObject) = obj("id" to l.str("id"), "title" to l.str("title"), "category" to l.str("category"),
        "desc" to l.str("desc"), "url" to l.str("url"), "image_url" to "${url}wp-content/uploads/lab-${l.str("id")}.png",
        "thumbnail" to "", "featured" to (l["featured"]?.asBoolean ?: false))

    private fun modules(): Res {
        fun items(cat: String) = labs().filter { it.str("category") == cat }.map { l ->
            obj("id" to l.str("id"), "title" to l.str("title"), "description" to l.str("desc"),
                "imageUrl" to "${url}wp-content/uploads/lab-${l.str("id")}.png", "category" to l.str("subject").ifEmpty { "Mechanics" },
                "launchUrl" to l.str("url"))
        }.toArray()
        return json(obj("simulators" to items("Simulators"), "games" to items("Games"), "calculators" to items("Calculators"), "quizzes" to JsonArray()))
    }

    private fun calculatorsPage() = labs().filter { it.str("category") == "Calculators" }.joinToString("\n") { l ->
        val badge = l.str("subject").takeIf { it.isNotEmpty() }?.let { "<span class=\"pfc-badge-cat\">$it</span>" } ?: ""
        """<article class="pfc-card"><img src="data:image/gif;base64,R0lGODlhAQABAAAAACw=" data-src="${url}wp-content/uploads/lab-${l.str("id")}.png">$badge
<h3 class="pfc-card-title"><a href="${l.str("url")}">${l.str("title")}</a></h3>
<p class="pfc-card-desc">${l.str("desc")}</p><a href="${l.str("url")}" class="pfc-btn-launch" data-id="${l.str("id")}">Launch</a></article>"""
    } + "\n<article class=\"pfc-card\"><div class=\"pfc-ucss-safeguard\"></div><h3 class=\"pfc-card-title\"><a href=\"#\">Title</a></h3></article>"

    private fun html(body: String, title: String = "Stand-in site") =
        Res(200, "<!DOCTYPE html><html><head><title>$title</title></head><body>\n$body\n</body></html>", "text/html; charset=UTF-8")

    // ---- quizzes (REST, quiz page, admin-ajax) ----

    private fun questions() = data.getAsJsonArray("quiz_questions").map { it.asJsonObject }

    private fun categoryOf(subId: Int) = data.getAsJsonArray("quiz_categories").map { it.asJsonObject }
        .firstOrNull { c -> c.getAsJsonArray("subcategories").any { it.asJsonObject["id"].asInt == subId } }?.get("id")?.asInt ?: 0

    private fun subcategories(catId: Int) = data.getAsJsonArray("quiz_categories").map { it.asJsonObject }
        .firstOrNull { it["id"].asInt == catId }?.getAsJsonArray("subcategories")?.map { s ->
            s.asJsonObject.deepCopy().apply { addProperty("question_count", questions().count { it["subcategory_id"].asInt == s.asJsonObject["id"].asInt }) }
        }

    private fun quizCategories() = data.getAsJsonArray("quiz_categories").map { c ->
        val subs = subcategories(c.asJsonObject["id"].asInt)!!
        obj("id" to c.asJsonObject["id"], "name" to c.asJsonObject["name"], "slug" to c.asJsonObject["slug"],
            "total_questions" to subs.sumOf { it["question_count"].asInt }, "subcategories" to subs.toArray())
    }

    private fun quizQuestions(r: Req): Res {
        val sub = r.p("subcategory_id")?.toIntOrNull()
        val cat = r.p("category_id")?.toIntOrNull()
        val limit = r.p("limit")?.toIntOrNull() ?: 10
        val list = questions().filter { q -> (sub == null || q["subcategory_id"].asInt == sub) && (cat == null || categoryOf(q["subcategory_id"].asInt) == cat) }
            .take(limit).map { it.deepCopy().apply { addProperty("category_id", categoryOf(it["subcategory_id"].asInt)) } }
        return json(obj("success" to true, "count" to list.size, "questions" to list.toArray()))
    }

    private fun quizPage(): String {
        val options = data.getAsJsonArray("quiz_categories").joinToString("") {
            "<option value=\"${it.asJsonObject["id"].asInt}\">${it.asJsonObject.str("name").replace("&", "&amp;")}</option>"
        }
        return """<script>var pq_ajax_object = {"ajax_url":"${url}wp-admin/admin-ajax.php","nonce":"$NONCE"};</script>
<div class="pq-quiz"><select id="pq-category-select" name="category"><option value="">Choose Category</option>$options</select>
<select id="pq-subcategory-select" disabled></select><button id="pq-start">Start Quiz</button></div>"""
    }

    /** WordPress answers a bad nonce with "-1" and HTTP 403, an unknown action with "0" and HTTP 400. */
    private fun ajax(r: Req): Res {
        if (r.p("security") != NONCE) return Res(403, "-1", "text/html; charset=UTF-8")
        fun ok(d: JsonElement) = json(obj("success" to true, "data" to d))
        val bad = json(obj("success" to false, "data" to "Invalid request."))
        return when (r.p("action")) {
            "pq_frontend_get_subcategories" -> subcategories(r.p("category_id")?.toIntOrNull() ?: 0)?.let { ok(it.toArray()) } ?: bad
            "pq_start_quiz" -> questions().filter { it["subcategory_id"].asString == r.p("subcategory_id") }.map { q ->
                obj("id" to q["id"], "question_text" to q["question_text"], "option_1" to q["option_1"],
                    "option_2" to q["option_2"], "option_3" to q["option_3"], "option_4" to q["option_4"])
            }.let { if (it.isEmpty()) bad else ok(obj("questions" to it.toArray(), "total" to it.size)) }
            "pq_submit_answer" -> questions().firstOrNull { it["id"].asString == r.p("question_id") }?.let { q ->
                ok(obj("is_correct" to (q["right_answer"].asString == r.p("selected_option")),
                    "correct_option" to q["right_answer"].asInt, "explanation" to q["explanation"]))
            } ?: bad
            else -> Res(400, "0", "text/html; charset=UTF-8")
        }
    }

    // ---- accounts ----

    private fun findUser(key: String?) = key?.trim()?.lowercase()?.let { k ->
        userList.firstOrNull { it.id.toString() == k || it.username.lowercase() == k || it.email.lowercase() == k }
    }

    private fun userPayload(u: StubUser, token: String? = null) = obj("id" to "${u.id}", "username" to u.username,
        "email" to u.email, "displayName" to u.username, "user_identifier" to "${u.id}", "session_token" to token)

    private fun issueToken(u: StubUser) = UUID.randomUUID().toString().replace("-", "").also { u.tokenSet += it }

    /** The user a request names; a token the site issued must belong to that user (an unknown one is ignored). */
    private fun requestUser(r: Req): Pair<StubUser?, Res?> {
        val byToken = r.auth?.let { t -> userList.firstOrNull { t in it.tokenSet } }
        val named = listOf("user_id", "user_identifier", "input", "username", "email").firstNotNullOfOrNull { findUser(r.p(it)) }
        if (byToken != null && named != null && byToken !== named) return null to fail(403, "This session belongs to another account.")
        val u = named ?: byToken
        return u to (if (u == null) fail(404, "User not found.") else null)
    }

    private fun login(r: Req): Res {
        val u = findUser(r.p("username", "email"))
        if (u == null || u.password != (r.body["password"]?.asString ?: "")) return fail(403, "Incorrect username or password.")
        return json(obj("success" to true, "message" to "Login successful.", "user" to userPayload(u, issueToken(u))))
    }

    private fun register(r: Req): Res {
        val name = r.p("username") ?: ""
        val email = r.p("email") ?: ""
        val password = r.body["password"]?.asString ?: ""
        return when {
            name.isEmpty() || email.isEmpty() || password.isEmpty() -> fail(400, "Username, email and password are required.")
            !Regex("[^@\\s]+@[^@\\s]+\\.[^@\\s]+").matches(email) -> fail(400, "Please enter a valid email address.")
            password.length < 6 -> fail(400, "Password must be at least 6 characters.")
            userList.any { it.username.equals(name, true) } -> fail(409, "Username already exists.")
            userList.any { it.email.equals(email, true) } -> fail(409, "Email already registered.")
            else -> StubUser((userList.maxOfOrNull { it.id } ?: 0) + 1, name, email, password).let { u ->
                userList += u
                json(obj("success" to true, "message" to "Registration successful.", "user" to userPayload(u, issueToken(u))))
            }
        }
    }

    private fun resetPassword(r: Req): Res {
        val u = findUser(r.p("email"))?.takeIf { r.p("email")!!.contains('@') }
            ?: return json(obj("success" to false, "message" to "No account found with that email address."))
        resetList += u.email
        return json(obj("success" to true, "message" to "Password reset link sent to ${u.email}."))
    }

    private fun deleteAccount(r: Req): Res {
        val (u, err) = requestUser(r)
        if (err != null) return err
        userList.remove(u!!)
        reviewList.removeAll { it.str("user_id") == "${u.id}" }
        return json(obj("success" to true, "message" to "Account permanently deleted."))
    }

    private fun userMeta(r: Req, push: Boolean): Res {
        val (u, err) = requestUser(r)
        if (err != null) return err
        u!!
        if (push) {
            val replace = r.flag("is_explicit_user_action") || r.p("sync_mode") == "replace"
            r.arr("saved_blogs")?.let { arr ->
                if (replace || r.flag("is_explicit_clear_blogs")) u.blogs.clear()
                arr.forEach { b ->
                    val o = if (b.isJsonObject) b.asJsonObject else JsonObject().apply { add("id", b) }
                    o["id"]?.asInt?.takeIf { it > 0 }?.let { u.blogs[it] = o }
                }
            } ?: if (r.flag("is_explicit_clear_blogs")) u.blogs.clear() else Unit
            r.arr("active_labs")?.let { arr ->
                if (replace || r.flag("is_explicit_clear_labs")) u.labs.clear()
                arr.forEach { u.labs += it.asString }
            } ?: if (r.flag("is_explicit_clear_labs")) u.labs.clear() else Unit
            r.arr("removed_blog_ids")?.forEach { u.blogs.remove(it.asInt) }
            val removedLabs = (r.arr("removed_lab_urls")?.map { it.asString } ?: emptyList()) + listOfNotNull(r.p("unsaved_lab_url"))
            removedLabs.forEach { gone -> u.labs.removeAll { it.trimEnd('/').equals(gone.trimEnd('/'), true) } }
        }
        val saved = u.blogs.map { (id, stored) -> posts.firstOrNull { it["id"].asInt == id } ?: stored }
        return json(obj("success" to true, "message" to if (push) "Synced." else "OK", "user_id" to "${u.id}",
            "user_identifier" to "${u.id}", "saved_blogs" to saved.toArray(), "active_labs" to u.labs.toList()))
    }

    // ---- reviews, devices ----

    private fun listReviews(r: Req): Res {
        val limit = r.p("limit")?.toIntOrNull() ?: 20
        val list = reviewList.filter { it.str("status") == "approved" }.sortedByDescending { it.str("created_at") }.take(limit)
        return json(obj("success" to true, "count" to list.size, "reviews" to list.toArray()))
    }

    private fun submitReview(r: Req): Res {
        val rating = r.p("rating")?.toIntOrNull() ?: 0
        val comment = r.p("review_comment") ?: ""
        if (rating !in 1..5) return fail(400, "Rating must be between 1 and 5 stars.")
        if (comment.isEmpty()) return fail(400, "Please write a comment.")
        val uid = r.p("user_id")
        val old = uid?.let { id -> reviewList.firstOrNull { it.str("user_id") == id } }
        val review = obj("id" to (old?.str("id") ?: "${(reviewList.maxOfOrNull { it.str("id").toIntOrNull() ?: 0 } ?: 0) + 1}"),
            "user_id" to uid, "user_name" to (r.p("user_name") ?: "Physics Scholar"), "user_email" to r.p("user_email"),
            "rating" to rating, "review_comment" to comment, "device_info" to r.p("device_info"), "created_at" to now(), "status" to "approved")
        if (old != null) reviewList.remove(old)
        reviewList += review
        return json(obj("success" to true, "message" to if (old != null) "Your review has been updated." else "Thank you for your rating & review!", "review" to review))
    }

    private fun registerDevice(r: Req): Res {
        val token = r.p("token") ?: return fail(400, "Missing device token.")
        val deviceId = r.p("device_id") ?: token
        deviceList.removeAll { it.str("device_id") == deviceId }
        deviceList += obj("device_id" to deviceId, "token" to token, "platform" to (r.p("platform") ?: "android"))
        return json(obj("success" to true, "message" to "Device registered."))
    }

    private val png = Base64.getDecoder().decode("iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAYAAAAfFcSJAAAADUlEQVR42mNk+M9QDwADhgGAWjR9awAAAABJRU5ErkJggg==")
}
