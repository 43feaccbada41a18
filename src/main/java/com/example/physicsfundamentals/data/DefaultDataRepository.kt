/*
 * Implements DataRepository over an in-memory post map, a JSON disk cache, two bookmark files and
 * SharedPreferences, and hands network work to remote helper functions run on the IO dispatcher.
 * At construction, the lab-module set and the text-size multiplier are read synchronously from
 * preferences. A background job then fills the post map from disk and rebuilds bookmarks from it.
 * Fetched posts enter the shared map through cachePost or cachePosts, and getCachedPost reads that
 * map before the bookmark list. Bookmark, lab and notification state live in StateFlows whose
 * mutators publish a whole new value rather than editing the current one.
 */
package com.example.physicsfundamentals.data

import android.content.Context
import android.util.Log
import com.example.physicsfundamentals.data.auth.UserAccount
import com.example.physicsfundamentals.data.model.AppNotification
import com.example.physicsfundamentals.data.model.AppSettingsResponse
import com.example.physicsfundamentals.data.model.InteractiveData
import com.example.physicsfundamentals.data.model.InteractiveItem
import com.example.physicsfundamentals.data.model.QuizCategory
import com.example.physicsfundamentals.data.model.QuizQuestion
import com.example.physicsfundamentals.data.model.RenderedText
import com.example.physicsfundamentals.data.model.UnifiedModulesResponse
import com.example.physicsfundamentals.data.model.UserMetaSyncResponse
import com.example.physicsfundamentals.data.model.UserReviewItem
import com.example.physicsfundamentals.data.model.WPCategory
import com.example.physicsfundamentals.data.model.WPPost
import com.example.physicsfundamentals.data.model.createResilientGson
import com.example.physicsfundamentals.data.network.WordPressApi
import com.example.physicsfundamentals.data.notification.NotificationSyncManager
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import java.io.File
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.map

class DefaultDataRepository(private val context: Context) : DataRepository {
    /**
     * One Gson instance serves every cache, bookmark and settings parse and write in this class.
     */
    internal val gson: Gson = createResilientGson()
    internal val bookmarkFile = File(context.filesDir, "bookmarks.json")
    /**
     * Every save writes the same JSON to both files. loadBookmarks reads bookmarks_v2.json first
     * and falls back to bookmarks.json only when the first yields nothing.
     */
    internal val bookmarkFileV2 = File(context.filesDir, "bookmarks_v2.json")
    /**
     * Bookmarks as observers see them. The flow starts empty and stays empty until the init job's
     * loadBookmarks runs, so early readers get an empty list.
     */
    internal val _bookmarkedPosts = MutableStateFlow<List<WPPost>>(emptyList())
    internal val prefs = context.getSharedPreferences("physics_prefs", Context.MODE_PRIVATE)

    /**
     * Keyed by post id, and only ids above zero are ever stored. A ConcurrentHashMap is used
     * because cachePost, cachePosts, the init job and the disk writer reach it from different
     * threads.
     */
    private val _inMemoryPostCache = ConcurrentHashMap<Int, WPPost>()
    /**
     * Holds at most 200 posts from the map as one JSON array. It is read once at startup and
     * rewritten after each cachePosts call.
     */
    private val postsCacheFile = File(context.filesDir, "posts_cache_v2.json")

    /**
     * String forms of bookmarked ids, so post 42 becomes "42". loadBookmarks and saveBookmarks
     * keep it in step, and clearLocalUserState empties it.
     */
    internal val _savedBlogIds = MutableStateFlow<Set<String>>(emptySet())
    /**
     * Built synchronously from the stored set. Each entry is replaced by its resolved item's
     * launchUrl when one resolves, is kept as is when it starts with the lab site prefix, and is
     * otherwise dropped. Any exception yields an empty set.
     */
    internal val _launchedLabModules = MutableStateFlow<Set<String>>(
        try {
            val raw = prefs.getStringSet("launched_lab_modules", emptySet()) ?: emptySet()
            val migrated = raw.mapNotNull { entry ->
                val canonical = InteractiveData.resolveCanonicalItem(entry)
                canonical?.launchUrl ?: entry.takeIf { it.startsWith("https://learnlab.example/") }
            }.toSet()
            // The set is written back only when migration changed it and left something. An
            // all-dropped result empties memory but keeps the stored set, and an unchanged set
            // costs no write.
            if (migrated != raw && migrated.isNotEmpty()) {
                prefs.edit().putStringSet("launched_lab_modules", migrated).apply()
            }
            migrated
        } catch (e: Exception) {
            emptySet()
        }
    )

    /**
     * Tracks if we have loaded the cloud metadata from the server during this app session.
     */
    @Volatile
    var isCloudMetaLoadedFromServer = false

    /**
     * Reads physics_prefs, where -1 marks an absent value. Any non-positive value falls through to
     * the second preferences file's prefixed key, and a non-positive value there gives 1.0.
     * Example: stored 0f with fallback 1.25f yields 1.25f; stored 0f with fallback 0f yields 1.0f.
     */
    private val _textSizeMultiplier = MutableStateFlow(
        try {
            val storedMultiplier = prefs.getFloat("global_text_size_multiplier", -1.0f)
            if (storedMultiplier > 0f) {
                storedMultiplier
            } else {
                val fallbackFlutterVal = context.getSharedPreferences("FlutterSharedPreferences", Context.MODE_PRIVATE)
                    .getFloat("flutter.global_text_size_multiplier", 1.0f)
                if (fallbackFlutterVal > 0f) fallbackFlutterVal else 1.0f
            }
        } catch (e: Exception) {
            1.0f
        }
    )

    /**
     * Gson needs the full generic type, captured here by an anonymous TypeToken subclass, to build
     * WPPost objects instead of untyped maps.
     */
    private fun postsCacheType() = object : TypeToken<List<WPPost>>() {}.type
    private fun featuredArticlesType() = object : TypeToken<List<WPPost>>() {}.type

    private val initialLoad: Job

    /**
     * The disk cache is loaded before bookmarks so loadBookmarks can fill content-less bookmark
     * entries through getCachedPost. This runs off the constructor thread, so both flows start
     * empty and fill in later; toggleBookmark waits for it. Failures leave them empty.
     */
    init {
        initialLoad = CoroutineScope(Dispatchers.IO).launch {
            try {
                loadPostsFromDiskCache()
                loadBookmarks()
            } catch (e: Exception) {}
        }
    }

    /**
     * Ids at or below zero count as absent. The map is checked first. The bookmark list is scanned
     * linearly only on a miss, so a post that was only ever bookmarked can still be found.
     */
    override fun getCachedPost(id: Int): WPPost? {
        if (id <= 0) return null
        return _inMemoryPostCache[id] ?: _bookmarkedPosts.value.find { it.id == id }
    }

    override fun cachePost(post: WPPost) {
        if (post.id <= 0) return
        // A new id is always stored. For an existing id, the incoming post replaces it whenever
        // its rendered content is non-null, even if blank. A post with null content never
        // displaces a cached one. Example: a cached post with a body, hit by an incoming post
        // whose content is null, keeps its body.
        val existing = _inMemoryPostCache[post.id]
        if (existing != null) {
            if (existing.content?.rendered.isNullOrBlank() && !post.content?.rendered.isNullOrBlank()) {
                _inMemoryPostCache[post.id] = post
            } else if (post.content?.rendered != null) {
                _inMemoryPostCache[post.id] = post
            }
        } else {
            _inMemoryPostCache[post.id] = post
        }

        // Only non-blank bodies reach cachePostRendering, on a fresh Default scope, so cachePost
        // returns without waiting. Unlike cachePosts, this never rewrites the disk cache; the post
        // reaches disk only with the next cachePosts snapshot.
        post.content?.rendered?.let { rendered ->
            if (rendered.isNotBlank()) {
                CoroutineScope(Dispatchers.Default).launch {
                    cachePostRendering(rendered)
                }
            }
        }
    }

    /**
     * Same overwrite rule as cachePost. Each call starts fresh, untracked scopes for the disk
     * write and the background pass, so overlapping calls may write the snapshot in any order,
     * one whole write after another.
     */
    override fun cachePosts(posts: List<WPPost>) {
        // An empty list does nothing at all, not even a disk write.
        if (posts.isEmpty()) return
        posts.forEach { post ->
            if (post.id > 0) {
                val existing = _inMemoryPostCache[post.id]
                if (existing == null || post.content?.rendered != null) {
                    _inMemoryPostCache[post.id] = post
                }
            }
        }

        // The disk write snapshots the whole map, so posts added earlier through cachePost are
        // saved along with this batch.
        CoroutineScope(Dispatchers.IO).launch {
            savePostsToDiskCache()
        }
        CoroutineScope(Dispatchers.Default).launch {
            cachePostsInBackground(posts)
        }
    }

    /**
     * Called only from the init job. Posts with non-positive ids are skipped. A missing, blank or
     * malformed file leaves the map as it was.
     */
    private fun loadPostsFromDiskCache() {
        try {
            if (postsCacheFile.exists()) {
                val json = postsCacheFile.readText()
                if (json.isNotBlank()) {
                    val list: List<WPPost>? = gson.fromJson(json, postsCacheType())
                    list?.forEach { post ->
                        if (post.id > 0) {
                            _inMemoryPostCache[post.id] = post
                        }
                    }
                }
            }
        } catch (e: Exception) {
            // ignore
        }
    }

    @Synchronized
    private fun savePostsToDiskCache() {
        try {
            // take(200) keeps the first 200 entries in the map's iteration order, which follows
            // its hash layout rather than when posts were cached. An empty map writes nothing, so
            // the file keeps its previous contents.
            val allPosts = _inMemoryPostCache.values.toList().take(200)
            if (allPosts.isNotEmpty()) {
                postsCacheFile.parentFile?.mkdirs()
                postsCacheFile.writeText(gson.toJson(allPosts))
            }
        } catch (e: Exception) {
            // ignore
        }
    }

    override val textSizeMultiplier: StateFlow<Float> get() {
        return _textSizeMultiplier.asStateFlow()
    }

    /**
     * The flow is updated first so observers react immediately. Then both the plain and the
     * prefixed key are written to four preferences files, and a failure on one file is swallowed
     * while the others still get written. Any value is accepted, but a non-positive one is
     * replaced by 1.0 on the next start by the constructor's fallback.
     */
    override fun setTextSizeMultiplier(multiplier: Float) {
        _textSizeMultiplier.value = multiplier
        val prefsToSync = listOf("physics_prefs", "FlutterSharedPreferences", "physics_storage", "physics_app_prefs")
        prefsToSync.forEach { prefName ->
            try {
                context.getSharedPreferences(prefName, Context.MODE_PRIVATE).edit()
                    .putFloat("global_text_size_multiplier", multiplier)
                    .putFloat("flutter.global_text_size_multiplier", multiplier)
                    .apply()
            } catch (e: Exception) {}
        }
    }

    /**
     * Blank urls are ignored. The url is sanitized first so variants of one launch collapse into a
     * single entry. The flow and preferences are written only when the entry is new, and a copy is
     * edited so the published set is never mutated.
     */
    override fun trackLabModuleLaunch(url: String) {
        if (url.isBlank()) return
        val canonical = InteractiveData.sanitizeLaunchUrl(url)
        val currentSet = _launchedLabModules.value.toMutableSet()
        if (currentSet.add(canonical)) {
            _launchedLabModules.value = currentSet
            prefs.edit().putStringSet("launched_lab_modules", currentSet).apply()
        }
    }

    override fun removeLaunchedLabModule(url: String) {
        if (url.isBlank()) return
        val canonical = InteractiveData.sanitizeLaunchUrl(url)
        val currentSet = _launchedLabModules.value.toMutableSet()
        // Three matches are tried in order, and evaluation stops at the first that removes
        // something. First the raw url, then its sanitized form, then any entry whose resolved
        // item has that launch url or whose item id equals the raw url. Example: passing an item
        // id that is not itself stored reaches the third pass.
        val removed = currentSet.remove(url) ||
            currentSet.remove(canonical) ||
            currentSet.removeAll { entry ->
                val item = InteractiveData.resolveCanonicalItem(entry)
                item?.launchUrl == canonical || item?.id == url || entry == url
            }
        if (removed) {
            _launchedLabModules.value = currentSet
            prefs.edit().putStringSet("launched_lab_modules", currentSet).apply()
        }
    }

    override val launchedLabModules: StateFlow<Set<String>> get() {
        return _launchedLabModules.asStateFlow()
    }

    override val launchedLabModulesCount: Flow<Int> get() {
        // Each access builds a new mapped Flow that emits the size of each new set value.
        return _launchedLabModules.map { it.size }
    }

    override suspend fun getRecentPosts(page: Int, perPage: Int): List<WPPost> = withContext(Dispatchers.IO) {
        // Runs loadRecentPosts on IO and passes this repository along to it.
        loadRecentPosts(page, perPage, this@DefaultDataRepository)
    }

    override suspend fun getFeaturedArticles(): List<WPPost> = withContext(Dispatchers.IO) {
        // Uses three tiers: a remote fetch capped at 4.5 seconds, then the last good result stored
        // in preferences, then five recent posts. A timeout and an empty result both fall through.
        // Whichever tier returns posts also feeds them to cachePosts.
        val remote = withTimeoutOrNull(4500L) { fetchRemoteFeaturedPosts() }
        if (!remote.isNullOrEmpty()) {
            cachePosts(remote)
            try {
                // Only a non-empty remote list overwrites the stored copy, so an empty response
                // never wipes the fallback.
                prefs.edit().putString("cached_featured_articles", gson.toJson(remote)).apply()
            } catch (e: Exception) {
                e.printStackTrace()
            }
            return@withContext remote
        }

        try {
            val cached = prefs.getString("cached_featured_articles", null)
            if (!cached.isNullOrEmpty()) {
                val parsed: List<WPPost>? = gson.fromJson(cached, featuredArticlesType())
                if (!parsed.isNullOrEmpty()) {
                    cachePosts(parsed)
                    return@withContext parsed
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }

        // Fall back to a few recent posts from the server
        try {
            // Any exception from this last tier turns into an empty list.
            val liveRecent = getRecentPosts(page = 1, perPage = 5)
            cachePosts(liveRecent)
            return@withContext liveRecent
        } catch (e: Exception) {
            return@withContext emptyList()
        }
    }

    override suspend fun getPostById(id: Int): WPPost? = withContext(Dispatchers.IO) {
        val cached = getCachedPost(id)
        // A cached post with a body is returned without a network call. A miss or a body-less
        // entry triggers a fetch. If the fetch returns null or fails, the cached entry is
        // returned, which may be title-only or null.
        val requiresFetch = cached == null || cached.content?.rendered.isNullOrBlank()
        if (requiresFetch) {
            try {
                val fresh = WordPressApi.service.getPostById(id)
                if (fresh != null) {
                    cachePost(fresh)
                    return@withContext fresh
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
        cached
    }

    override suspend fun getPostsByCategory(categoryId: Int, page: Int, perPage: Int): List<WPPost> = withContext(Dispatchers.IO) {
        loadPostsByCategory(categoryId, page, perPage)
    }

    override suspend fun searchPosts(query: String, page: Int, perPage: Int): List<WPPost> = withContext(Dispatchers.IO) {
        searchPostsRemote(query, page, perPage)
    }

    override suspend fun getCategories(): List<WPCategory> = withContext(Dispatchers.IO) {
        loadCategories()
    }

    override suspend fun getPageBySlug(slug: String): WPPost? = withContext(Dispatchers.IO) {
        loadPageBySlug(slug)
    }

    /**
     * Matching is by substring, and privacy is checked first, so a slug containing both words gets
     * the privacy text. Any other slug yields null. The post is built locally with fixed ids and
     * links.
     */
    internal fun getFallbackLegalPost(slug: String): WPPost? {
        val isPrivacy = slug.contains("privacy")
        val isTerms = slug.contains("terms")
        if (!isPrivacy && !isTerms) return null

        val title = if (isPrivacy) "Privacy Policy & Content Usage" else "Terms & Conditions"
        val content = if (isPrivacy) {
            """
            <p><strong>Last Updated: April 2026</strong></p>
            <p>Welcome to <strong>Learning Portal</strong> (learning-portal.example). Your privacy is important to us, and we are committed to protecting any information you share while using our platform.</p>
            
            <h2>1. Information We Collect</h2>
            <p>We only collect information necessary to provide you with an optimal physics learning experience:</p>
            <ul>
              <li><strong>Account Information:</strong> When you register an account, we collect your username, email address, and encrypted credentials.</li>
              <li><strong>Usage Data:</strong> We may collect anonymous interaction data such as simulation launches, calculator runs, and quiz activity to improve our educational modules.</li>
              <li><strong>Device Information:</strong> Basic device telemetry for rendering optimization (dark/light theme preferences and screen dimensions).</li>
            </ul>

            <h2>2. How We Use Your Information</h2>
            <p>We use your information exclusively to:</p>
            <ul>
              <li>Authenticate and maintain your student account session.</li>
              <li>Save offline bookmarks, simulator progress, and calculator history.</li>
              <li>Deliver announcements regarding new physics notes and interactive content.</li>
              <li>Ensure application security and prevent unauthorized access.</li>
            </ul>

            <h2>3. Data Protection & Security</h2>
            <p>We implement industry-standard encryption protocols and strict token-based authorization (AES-256 / TLS) to safeguard your personal data. We never sell, trade, or rent student information to third parties.</p>

            <h2>4. Contact Us</h2>
            <p>If you have any questions or concerns about our Privacy Policy, please contact us at <a href="mailto:support@learning-portal.example">support@learning-portal.example</a> or visit our official website at <a href="https://learning-portal.example">learning-portal.example</a>.</p>
            """.trimIndent()
        } else {
            """
            <p><strong>Last Updated: April 2026</strong></p>
            <p>Please read these Terms and Conditions carefully before using the <strong>Learning Portal</strong> mobile application and website (learning-portal.example).</p>
            
            <h2>1. Acceptance of Terms</h2>
            <p>By accessing or using the Learning Portal app, you agree to be bound by these Terms and Conditions and our Privacy Policy. If you do not agree with any part of these terms, please do not use our services.</p>

            <h2>2. Educational Content & Intellectual Property</h2>
            <p>All content, including physics articles, formulas, LaTeX derivations, interactive simulators, calculators, and educational games, is the intellectual property of Learning Portal and is protected under applicable copyright laws.</p>
            <ul>
              <li>Content is provided solely for non-commercial, educational, and personal study purposes.</li>
              <li>You may not reproduce, distribute, modify, or republish our materials without prior written authorization.</li>
            </ul>

            <h2>3. User Accounts & Responsibilities</h2>
            <p>When creating an account, you agree to provide accurate information and keep your credentials confidential. You are responsible for all activities that occur under your account.</p>

            <h2>4. Disclaimers & Limitation of Liability</h2>
            <p>The application and its educational tools are provided on an "as is" and "as available" basis. While we strive for absolute mathematical and scientific accuracy in all formulas and calculations, we do not warrant that all tools will be entirely error-free.</p>

            <h2>5. Changes to Terms</h2>
            <p>We reserve the right to modify or replace these Terms at any time. Continued use of the platform following any modifications constitutes acceptance of the new Terms.</p>
            """.trimIndent()
        }

        return WPPost(
            id = if (isPrivacy) 211 else 222,
            date = "2026-04-01T00:00:00",
            link = if (isPrivacy) "https://learning-portal.example/privacy-policy-content-usage/" else "https://learning-portal.example/terms-conditions/",
            title = RenderedText(title),
            content = RenderedText(content)
        )
    }

    override suspend fun getSimulators(page: Int, perPage: Int): List<WPPost> = withContext(Dispatchers.IO) {
        loadSimulators(page, perPage, this@DefaultDataRepository)
    }

    override suspend fun getGames(page: Int, perPage: Int): List<WPPost> = withContext(Dispatchers.IO) {
        loadGames(page, perPage)
    }

    override suspend fun getCalculators(page: Int, perPage: Int): List<WPPost> = withContext(Dispatchers.IO) {
        loadCalculators(page, perPage)
    }

    override suspend fun fetchLiveCalculatorsFromWeb(): List<InteractiveItem> = withContext(Dispatchers.IO) {
        fetchLiveCalculators()
    }

    override val bookmarkedPosts: StateFlow<List<WPPost>> get() {
        return _bookmarkedPosts.asStateFlow()
    }

    override fun isBookmarked(postId: Int): Boolean {
        // Reads only the in-memory list, so it answers false for every id until the init job has
        // loaded bookmarks.
        return _bookmarkedPosts.value.any { it.id == postId }
    }

    override fun toggleBookmark(post: WPPost) {
        if (post.id <= 0) return
        // A toggle built before the stored bookmarks are loaded would save over them.
        runBlocking { initialLoad.join() }
        // A present id is removed. An absent one is inserted at the front, so the newest bookmark
        // comes first.
        val current = _bookmarkedPosts.value.toMutableList()
        val index = current.indexOfFirst { it.id == post.id }
        if (index >= 0) {
            current.removeAt(index)
        } else {
            val cached = getCachedPost(post.id)
            val isRenderedEmpty = post.content?.rendered.isNullOrBlank()
            // When the incoming post has no body, a cached copy that has one is saved instead.
            // Failing that, a cached copy with a title replaces an untitled incoming post.
            // Example: a list item with a title and null content, plus a fully cached post, saves
            // the full post.
            val postToSave = if (isRenderedEmpty) {
                if (cached != null && !cached.content?.rendered.isNullOrBlank()) {
                    cached
                } else if (post.title.rendered.isNullOrBlank() && cached != null && !cached.title.rendered.isNullOrBlank()) {
                    cached
                } else {
                    post
                }
            } else {
                post
            }
            current.add(0, postToSave)
        }

        val uniqueAndValid = current.distinctBy { it.id }
            .filter { it.id > 0 }

        _bookmarkedPosts.value = uniqueAndValid
        // saveBookmarks also drops untitled posts from storage. Such a bookmark therefore stays in
        // memory for this session but is absent after the next load.
        saveBookmarks(uniqueAndValid)
    }

    override fun updateLocalStateFromCloud(savedBlogs: List<WPPost>?, activeLabs: List<String>?) {
        // A null argument leaves that part of local state untouched, while an empty list clears
        // it. Saved blogs get the same cache substitution as toggleBookmark, and the whole list
        // replaces the local one rather than merging with it.
        if (savedBlogs != null) {
            val resolvedList = savedBlogs.mapNotNull { post ->
                if (post.id <= 0) return@mapNotNull null
                val cached = getCachedPost(post.id)
                val isRenderedEmpty = post.content?.rendered.isNullOrBlank()
                if (isRenderedEmpty) {
                    if (cached != null && !cached.content?.rendered.isNullOrBlank()) {
                        cached
                    } else if (post.title.rendered.isNullOrBlank() && cached != null && !cached.title.rendered.isNullOrBlank()) {
                        cached
                    } else {
                        post
                    }
                } else {
                    post
                }
            }.distinctBy { it.id }.filter { it.id > 0 }
            
            _bookmarkedPosts.value = resolvedList
            saveBookmarks(resolvedList)
        }

        if (activeLabs != null) {
            // Uses the same canonical migration as the constructor, but here the result is stored
            // even when empty.
            val migratedLabs = activeLabs
                .mapNotNull { entry ->
                    val canonical = InteractiveData.resolveCanonicalItem(entry)
                    canonical?.launchUrl ?: entry.takeIf { it.startsWith("https://learnlab.example/") }
                }
                .filter { it.isNotBlank() }
                .toSet()
            _launchedLabModules.value = migratedLabs
            prefs.edit().putStringSet("launched_lab_modules", migratedLabs).apply()
        }
        // The flag is set on every call, whatever the arguments.
        isCloudMetaLoadedFromServer = true
    }

    override suspend fun syncUserMetaToCloud(
        userId: String?,
        username: String?,
        email: String?,
        savedBlogs: List<WPPost>?,
        activeLabs: Set<String>?,
        isExplicitUserAction: Boolean,
        removedBlogIds: List<Int>?,
        removedLabUrls: List<String>?
    ): Boolean = withContext(Dispatchers.IO) {
        // The Boolean from syncUserMetaRemote is returned unchanged; this method adds only the
        // switch to IO.
        syncUserMetaRemote(
            userId = userId,
            username = username,
            email = email,
            savedBlogs = savedBlogs,
            isExplicitUserAction = isExplicitUserAction,
            activeLabs = activeLabs,
            removedBlogIds = removedBlogIds,
            removedLabUrls = removedLabUrls
        )
    }

    override suspend fun fetchUserMetaFromCloud(
        userId: String?,
        username: String?,
        email: String?
    ): UserMetaSyncResponse? = withContext(Dispatchers.IO) {
        fetchUserMetaRemote(userId, username, email)
    }

    override suspend fun requestPasswordReset(email: String): Result<String> = withContext(Dispatchers.IO) {
        requestPasswordResetRemote(email)
    }

    override suspend fun getUnifiedModules(): UnifiedModulesResponse? = withContext(Dispatchers.IO) {
        loadUnifiedModules()
    }

    override suspend fun getAppSettings(): AppSettingsResponse = withContext(Dispatchers.IO) {
        // The remote fetch gets up to 15 seconds. A non-null result is cached as JSON and
        // returned.
        val remote = withTimeoutOrNull(15000L) { fetchRemoteAppSettings() }
        if (remote != null) {
            try {
                prefs.edit().putString("cached_app_settings", gson.toJson(remote)).apply()
            } catch (e: Exception) {
                e.printStackTrace()
            }
            return@withContext remote
        }

        try {
            val cached = prefs.getString("cached_app_settings", null)
            if (!cached.isNullOrEmpty()) {
                // Stored settings are used whenever the remote tier failed or timed out. A parse
                // error falls through to the built-in default quote below.
                return@withContext gson.fromJson(cached, AppSettingsResponse::class.java)
            }
        } catch (e: Exception) {
            // ignore cache load errors
        }

        return@withContext AppSettingsResponse(
            quoteText = "What I cannot create, I do not understand.",
            quoteAuthor = "- Richard Feynman"
        )
    }

    override suspend fun registerRemoteUser(username: String, email: String, password: String): Result<UserAccount> = withContext(Dispatchers.IO) {
        registerRemoteUserRemote(username, email, password)
    }

    override suspend fun loginRemoteUser(usernameOrEmail: String, password: String): Result<UserAccount> = withContext(Dispatchers.IO) {
        loginRemoteUserRemote(usernameOrEmail, password)
    }

    override suspend fun deleteRemoteUser(
        userId: String?,
        username: String?,
        email: String?
    ): Result<String> = withContext(Dispatchers.IO) {
        // Unlike the register and login helpers, deletion also receives this repository.
        deleteRemoteUserRemote(this@DefaultDataRepository, userId, username, email)
    }

    /**
     * Clears the in-memory flows first, so observers empty at once. It then deletes every listed
     * bookmark file across the files, no-backup and cache directories, and removes bookmark and
     * lab keys from three preferences files. Each deletion and each preferences edit fails on its
     * own without stopping the rest. The post cache, text size, stored settings and notifications
     * are left alone.
     */
    override fun clearLocalUserState() {
        try {
            _bookmarkedPosts.value = emptyList()
            _savedBlogIds.value = emptySet()
            _launchedLabModules.value = emptySet()
            isCloudMetaLoadedFromServer = false

            val filesToDelete = listOf(
                bookmarkFile,
                bookmarkFileV2,
                File(context.filesDir, "saved_blogs.json"),
                File(context.filesDir, "saved_posts.json"),
                File(context.filesDir, "saved_blogs_master.json"),
                File(context.filesDir, "saved_blogs_backup.json"),
                File(context.noBackupFilesDir, "bookmarks.json"),
                File(context.noBackupFilesDir, "saved_blogs.json"),
                File(context.noBackupFilesDir, "saved_blogs_master.json"),
                File(context.cacheDir, "saved_blogs.json"),
                File(context.cacheDir, "bookmarks.json")
            )
            filesToDelete.forEach { file ->
                try {
                    if (file.exists()) {
                        file.delete()
                    }
                } catch (e: Exception) {
                }
            }

            val prefsToClear = listOf(
                "physics_prefs",
                "FlutterSharedPreferences",
                "${context.packageName}_preferences"
            )
            prefsToClear.forEach { prefName ->
                try {
                    context.getSharedPreferences(prefName, Context.MODE_PRIVATE).edit()
                        .remove("cached_saved_blogs_backup")
                        .remove("saved_blogs")
                        .remove("bookmarked_posts")
                        .remove("saved_blog_ids")
                        .remove("bookmarked_post_ids")
                        .remove("saved_posts")
                        .remove("saved_post_ids")
                        .remove("launched_lab_modules")
                        .remove("flutter.saved_blogs")
                        .remove("flutter.bookmarks")
                        .remove("flutter.bookmarked_posts")
                        .apply()
                } catch (e: Exception) {
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    private fun bookmarksListType() = object : TypeToken<List<WPPost>>() {}.type

    /**
     * Sources are tried in order: the versioned file, the legacy file, then the saved_blogs
     * preference. The first that parses to a non-empty array wins, and later sources are not
     * merged in. Content that does not start with [ is skipped without parsing.
     */
    private fun loadBookmarks() {
        try {
            val loadedBookmarks = mutableListOf<WPPost>()

            // Primary location: versioned bookmarks file
            if (bookmarkFileV2.exists()) {
                val json = bookmarkFileV2.readText().trim()
                if (json.startsWith("[")) {
                    val parsed: List<WPPost>? = try { gson.fromJson(json, bookmarksListType()) } catch (e: Exception) { null }
                    if (!parsed.isNullOrEmpty()) loadedBookmarks.addAll(parsed)
                }
            }

            // Legacy bookmarks file fallback
            if (loadedBookmarks.isEmpty() && bookmarkFile.exists()) {
                val json = bookmarkFile.readText().trim()
                if (json.startsWith("[")) {
                    val parsed: List<WPPost>? = try { gson.fromJson(json, bookmarksListType()) } catch (e: Exception) { null }
                    if (!parsed.isNullOrEmpty()) loadedBookmarks.addAll(parsed)
                }
            }

            // Prefs cache loading LAST as fallback
            if (loadedBookmarks.isEmpty()) {
                val lastResortCachePrefs = prefs.getString("saved_blogs", null)?.trim()
                if (!lastResortCachePrefs.isNullOrBlank() && lastResortCachePrefs.startsWith("[")) {
                    val parsed: List<WPPost>? = try { gson.fromJson(lastResortCachePrefs, bookmarksListType()) } catch (e: Exception) { null }
                    if (!parsed.isNullOrEmpty()) loadedBookmarks.addAll(parsed)
                }
            }

            val resolvedList = loadedBookmarks.distinctBy { it.id }.filter { it.id > 0 }
                .map { post ->
                    val isRenderedEmpty = post.title.rendered.isNullOrBlank() || post.content?.rendered.isNullOrBlank()
                    if (isRenderedEmpty) {
                        val cached = getCachedPost(post.id)
                        if (cached != null && !cached.content?.rendered.isNullOrBlank()) {
                            cached
                        } else if (cached != null && !cached.title.rendered.isNullOrBlank()) {
                            cached
                        } else {
                            post
                        }
                    } else {
                        post
                    }
                }
            
            _bookmarkedPosts.value = resolvedList
            // Built from the full resolved list, untitled posts included, whereas saveBookmarks
            // builds the id set from titled posts only.
            _savedBlogIds.value = resolvedList.map { it.id.toString() }.toSet()
        } catch (e: Exception) {
            e.printStackTrace()
            _bookmarkedPosts.value = emptyList()
            _savedBlogIds.value = emptySet()
        }
    }

    /**
     * Writes one JSON array to both files and to three preference keys, and the id set to two
     * keys. The two file writes fail independently. Untitled posts and non-positive ids are
     * dropped from everything written, while the caller's in-memory list is left as passed.
     * apply() makes the preference write asynchronous.
     */
    internal fun saveBookmarks(list: List<WPPost>) {
        try {
            val uniqueAndValid = list.distinctBy { it.id }.filter { it.id > 0 && !it.title.rendered.isNullOrBlank() }
            val json = gson.toJson(uniqueAndValid)
            
            // Save to both file locations
            try {
                bookmarkFileV2.parentFile?.mkdirs()
                bookmarkFileV2.writeText(json)
            } catch (e: Exception) {}

            try {
                bookmarkFile.parentFile?.mkdirs()
                bookmarkFile.writeText(json)
            } catch (e: Exception) {}
            
            val newIds = uniqueAndValid.map { it.id.toString() }.toSet()
            _savedBlogIds.value = newIds

            prefs.edit()
                .putString("saved_blogs", json)
                .putString("cached_saved_blogs_backup", json)
                .putString("bookmarked_posts", json)
                .putStringSet("saved_blog_ids", newIds)
                .putStringSet("bookmarked_post_ids", newIds)
                .apply()
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Loads quiz categories from the server, falling back to a direct fetch.
     */
    override suspend fun getQuizCategories(): List<QuizCategory> = withContext(Dispatchers.IO) {
        // 1. Try the REST API endpoint
        try {
            val liveResponse = WordPressApi.service.getQuizCategories()
            // The REST result is used only when it reports success and has categories. An empty
            // return from this method means both sources came up empty or failed.
            if (liveResponse.success && liveResponse.categories.isNotEmpty()) {
                return@withContext liveResponse.categories
            }
        } catch (e: Exception) {
            Log.w("DataRepository", "REST getQuizCategories failed: ${e.message}")
        }

        // 2. Try the direct fetch
        try {
            val directLive = fetchLiveQuizCategoriesDirect()
            if (directLive.isNotEmpty()) {
                return@withContext directLive
            }
        } catch (e: Exception) {
            Log.e("DataRepository", "Direct live categories fetch failed: ${e.message}")
        }

        return@withContext emptyList()
    }

    override suspend fun getQuizQuestions(categoryId: Int?, subcategoryId: Int?, limit: Int): List<QuizQuestion> = withContext(Dispatchers.IO) {
        // Runs loadQuizQuestions on IO and passes this repository along to it.
        loadQuizQuestions(categoryId, subcategoryId, limit, this@DefaultDataRepository)
    }

    private suspend fun fetchLiveQuizCategoriesDirect(): List<QuizCategory> = withContext(Dispatchers.IO) {
        // Wraps fetchLiveQuizCategoriesRemote in its own IO switch. It is only called from
        // getQuizCategories, which is already on IO.
        fetchLiveQuizCategoriesRemote()
    }

    /**
     * Internal visibility lets code elsewhere in this module reach the direct question fetch,
     * unlike the private category variant above.
     */
    internal suspend fun fetchLiveQuizQuestionsDirect(categoryId: Int?, subcategoryId: Int?, limit: Int): List<QuizQuestion> = withContext(Dispatchers.IO) {
        fetchLiveQuizQuestionsRemote(categoryId = categoryId, subcategoryId = subcategoryId, limit = limit)
    }

    // ---- NOTIFICATIONS ----
    private val _notifications = MutableStateFlow<List<AppNotification>>(emptyList())

    override val notificationsFlow: StateFlow<List<AppNotification>> get() {
        return _notifications.asStateFlow()
    }

    override suspend fun fetchNotifications(): List<AppNotification> = withContext(Dispatchers.IO) {
        try {
            // On success the synced list replaces the published one. On failure an empty list is
            // returned, but the flow keeps whatever it last held.
            val list = NotificationSyncManager.performNotificationSync(context)
            _notifications.value = list
            list
        } catch (e: Exception) {
            Log.e("DataRepository", "Error fetching notifications: ${e.message}")
            emptyList()
        }
    }

    override fun markNotificationAsRead(id: Long) {
        // The sync manager records the read first, then the flow is updated. An id not in the
        // current list leaves the flow's content as it was.
        NotificationSyncManager.markNotificationAsRead(context, id)
        val updated = _notifications.value.map { notif ->
            if (notif.id == id) notif.copy(isRead = true) else notif
        }
        _notifications.value = updated
    }

    override fun markAllNotificationsAsRead() {
        // Only ids currently in the flow are passed on, so notifications not yet fetched this
        // session are not marked through this call.
        val allIds = _notifications.value.map { it.id }
        NotificationSyncManager.markAllNotificationsAsRead(context, allIds)
        val updated = _notifications.value.map { notif ->
            notif.copy(isRead = true)
        }
        _notifications.value = updated
    }

    override suspend fun submitReview(
        rating: Int,
        reviewComment: String,
        userName: String?,
        userEmail: String?,
        userId: String?
    ): Result<String> = withContext(Dispatchers.IO) {
        // The remote helper takes the user fields first, then rating and comment, which is a
        // different order from this method's parameters.
        submitReviewRemote(userName, userEmail, userId, rating, reviewComment)
    }

    override suspend fun getReviews(limit: Int): List<UserReviewItem> = withContext(Dispatchers.IO) {
        // Runs loadReviews on IO with the caller's limit and returns its list unchanged.
        loadReviews(limit)
    }
}
