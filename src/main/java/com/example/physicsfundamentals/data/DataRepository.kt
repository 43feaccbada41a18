/*
 * Defines the data layer the app depends on for remote content, accounts, reviews and per-user
 * state. Suspend functions fetch posts, quizzes, settings, pages and notices. StateFlow properties
 * expose bookmarks, launched lab URLs, notifications and the text-size multiplier to observers.
 * Plain functions beside them toggle bookmarks, record lab launches, cache articles and mark
 * notices read, and the cloud-sync pair exchanges saved blogs and active labs with a server.
 */
package com.example.physicsfundamentals.data

import com.example.physicsfundamentals.data.auth.UserAccount
import com.example.physicsfundamentals.data.model.AppNotification
import com.example.physicsfundamentals.data.model.AppSettingsResponse
import com.example.physicsfundamentals.data.model.InteractiveItem
import com.example.physicsfundamentals.data.model.QuizCategory
import com.example.physicsfundamentals.data.model.QuizQuestion
import com.example.physicsfundamentals.data.model.UnifiedModulesResponse
import com.example.physicsfundamentals.data.model.UserMetaSyncResponse
import com.example.physicsfundamentals.data.model.UserReviewItem
import com.example.physicsfundamentals.data.model.WPCategory
import com.example.physicsfundamentals.data.model.WPPost
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.StateFlow

interface DataRepository {
    // Network Sync
    suspend fun getRecentPosts(page: Int = 1, perPage: Int = 10): List<WPPost>
    /**
     * Unlike getRecentPosts, this and the next two paged calls have no defaults, so callers must
     * pass both page and perPage.
     */
    suspend fun getGames(page: Int, perPage: Int): List<WPPost>
    suspend fun getSimulators(page: Int, perPage: Int): List<WPPost>
    suspend fun getCalculators(page: Int, perPage: Int): List<WPPost>
    suspend fun getFeaturedArticles(): List<WPPost>
    suspend fun getCategories(): List<WPCategory>
    suspend fun getQuizCategories(): List<QuizCategory>
    /**
     * With no arguments, both filters are null and limit is 10.
     */
    suspend fun getQuizQuestions(categoryId: Int? = null, subcategoryId: Int? = null, limit: Int = 10): List<QuizQuestion>
    /**
     * The outcome comes back wrapped in a Result whose success value is a String.
     */
    suspend fun submitReview(rating: Int, reviewComment: String, userName: String? = null, userEmail: String? = null, userId: String? = null): Result<String>
    suspend fun getReviews(limit: Int = 20): List<UserReviewItem>
    suspend fun registerRemoteUser(username: String, email: String, password: String): Result<UserAccount>
    suspend fun loginRemoteUser(usernameOrEmail: String, password: String): Result<UserAccount>
    /**
     * All three identifiers default to null, so the signature does not require any one of them.
     */
    suspend fun deleteRemoteUser(userId: String? = null, username: String? = null, email: String? = null): Result<String>
    suspend fun requestPasswordReset(email: String): Result<String>

    suspend fun getPostsByCategory(
        categoryId: Int,
        page: Int = 1,
        perPage: Int = 10
    ): List<WPPost>

    // Read/Write State
    val bookmarkedPosts: StateFlow<List<WPPost>>
    /**
     * Lab modules are keyed by URL strings in a Set, so each URL is held at most once; the count
     * is exposed as a plain Flow rather than a StateFlow.
     */
    val launchedLabModules: StateFlow<Set<String>>
    val launchedLabModulesCount: Flow<Int>
    val notificationsFlow: StateFlow<List<AppNotification>>

    // Text Scaling Multiplier
    val textSizeMultiplier: StateFlow<Float>
    fun setTextSizeMultiplier(multiplier: Float)
    fun toggleBookmark(post: WPPost)
    fun isBookmarked(postId: Int): Boolean

    /**
     * The result is nullable, so callers must handle an id with no post.
     */
    suspend fun getPostById(id: Int): WPPost?

    // Article Cache
    fun cachePost(post: WPPost)
    fun cachePosts(posts: List<WPPost>)

    // Lab Module Launch Tracking
    fun trackLabModuleLaunch(url: String)

    fun removeLaunchedLabModule(url: String)

    /**
     * A null response has to be handled by callers.
     */
    suspend fun getUnifiedModules(): UnifiedModulesResponse?
    suspend fun fetchLiveCalculatorsFromWeb(): List<InteractiveItem>

    // Cloud Sync user meta for blogs and labs tracking
    suspend fun fetchUserMetaFromCloud(userId: String? = null, username: String? = null, email: String? = null): UserMetaSyncResponse?

    fun updateLocalStateFromCloud(savedBlogs: List<WPPost>?, activeLabs: List<String>?)

    /**
     * Every parameter has a default, and isExplicitUserAction defaults to true. Deletions travel
     * in removedBlogIds and removedLabUrls, separate from the current savedBlogs and activeLabs,
     * and the outcome is reported as a Boolean.
     */
    suspend fun syncUserMetaToCloud(
        userId: String? = null,
        username: String? = null,
        email: String? = null,
        savedBlogs: List<WPPost>? = null,
        activeLabs: Set<String>? = null,
        isExplicitUserAction: Boolean = true,
        removedBlogIds: List<Int>? = null,
        removedLabUrls: List<String>? = null
    ): Boolean

    suspend fun searchPosts(query: String, page: Int = 1, perPage: Int = 10): List<WPPost>

    // App Settings remote sync
    suspend fun getAppSettings(): AppSettingsResponse

    /**
     * This is a non-suspending call, so it can be made from outside a coroutine.
     */
    fun clearLocalUserState()

    // Fetch Live Notices
    suspend fun fetchNotifications(): List<AppNotification>

    // Mark as read local state
    fun markNotificationAsRead(id: Long)

    /**
     * Notifications are marked read one at a time by Long id, or all together here.
     */
    fun markAllNotificationsAsRead()

    // Offline Article Storage & Caching
    fun getCachedPost(id: Int): WPPost?

    // Page lookup by slug
    suspend fun getPageBySlug(slug: String): WPPost?
}
