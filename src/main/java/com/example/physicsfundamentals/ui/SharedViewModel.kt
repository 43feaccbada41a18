/*
 * Holds the app-wide UI state that several screens share and routes user actions to the repository
 * and the auth manager. State lives in private MutableStateFlows exposed read-only, or in flows
 * taken from the repository or auth manager. Building the view model starts a reviews fetch and a
 * set of concurrent boot loads that fill posts, categories, the interactive catalog and, for a
 * signed-in user, cloud metadata. Account actions save or clear the session through the auth
 * manager and then sync or clear repository data. Bookmark and launched-lab changes are applied
 * locally first and then pushed to the cloud when a user is signed in. Remote settings drive both
 * the update notice and which modules are locked for signed-out users.
 */
package com.example.physicsfundamentals.ui

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.example.physicsfundamentals.data.DataRepository
import com.example.physicsfundamentals.data.auth.IAuthManager
import com.example.physicsfundamentals.data.auth.UserAccount
import com.example.physicsfundamentals.data.model.AppNotification
import com.example.physicsfundamentals.data.model.AppSettingsResponse
import com.example.physicsfundamentals.data.model.InteractiveData
import com.example.physicsfundamentals.data.model.InteractiveItem
import com.example.physicsfundamentals.data.model.QuizCategory
import com.example.physicsfundamentals.data.model.QuizQuestion
import com.example.physicsfundamentals.data.model.UserReviewItem
import com.example.physicsfundamentals.data.model.WPCategory
import com.example.physicsfundamentals.data.model.WPPost
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch

/**
 * Depends on the repository for all data and on the auth manager for the session; both are used
 * from the init blocks, so they must be ready when the view model is created.
 */
class SharedViewModel(
    private val repository: DataRepository,
    private val authManager: IAuthManager
) : ViewModel() {

    // ── Centralized User Account State ──
    val isLoggedIn: StateFlow<Boolean> = authManager.isLoggedIn
    /**
     * These are the auth manager's own flows, not copies, so every reader here sees the same
     * values the auth manager holds.
     */
    val currentUser: StateFlow<UserAccount?> = authManager.currentUser

    init {
        // Starts loading community reviews as soon as the view model is built; a failure leaves
        // the list empty.
        fetchCommunityReviews()
    }

    // Convenience helpers exposing login actions via coroutines
    suspend fun loginUser(usernameOrEmail: String, password: String): Result<UserAccount> {
        // The repository result is returned unchanged. The session is saved only when the login
        // succeeded with a non-null account, and the metadata pull runs after saving, so a failure
        // there cannot undo the login. Example: a wrong password gives a failure result, nothing
        // is saved, and that failure is returned.
        val result = repository.loginRemoteUser(usernameOrEmail, password)
        val account = result.getOrNull()
        if (result.isSuccess && account != null) {
            authManager.saveSession(account)
            // Synchronize user metadata from cloud to local
            try {
                // Awaited, so loginUser returns only after the metadata pull has finished or
                // thrown; any exception is swallowed.
                repository.fetchUserMetaFromCloud(account.id, account.username, account.email)
            } catch (e: Exception) {
                // Ignore metadata sync issues
            }
        }
        return result
    }

    suspend fun registerUser(username: String, email: String, password: String): Result<UserAccount> {
        // Same flow as loginUser: a success with an account saves the new session and pulls
        // metadata, and any other outcome returns the failure result as is.
        val result = repository.registerRemoteUser(username, email, password)
        val account = result.getOrNull()
        if (result.isSuccess && account != null) {
            authManager.saveSession(account)
            // Synchronize initial metadata from cloud to local
            try {
                repository.fetchUserMetaFromCloud(account.id, account.username, account.email)
            } catch (e: Exception) {
                // Ignore metadata sync issues
            }
        }
        return result
    }

    fun logout() {
        // Ends the session in the auth manager first, then clears local user state in the
        // repository; deleteAccount reuses this after a successful delete.
        authManager.logout()
        repository.clearLocalUserState()
    }

    fun deleteAccount(onComplete: (Boolean, String) -> Unit) {
        // The user is read synchronously before launching, so the delete targets the account
        // signed in at call time.
        val user = authManager.currentUser.value
        val userId = user?.id
        // With no user or a blank id there is nothing to delete remotely, so only the session and
        // the local user state are cleared and the callback reports success.
        if (user == null || userId.isNullOrBlank()) {
            logout()
            onComplete(true, "Session cleared.")
            return
        }
        viewModelScope.launch {
            // On failure the session is kept and the callback gets the error message or a generic
            // one; on success logout runs before the callback.
            val result = repository.deleteRemoteUser(userId, user.username, user.email)
            if (result.isSuccess) {
                logout()
                onComplete(true, result.getOrNull() ?: "Account permanently deleted.")
            } else {
                onComplete(false, result.exceptionOrNull()?.message ?: "Failed to delete account.")
            }
        }
    }

    // ── Theme state (default: Dark Mode) ──
    private val _isDarkMode = MutableStateFlow(true)
    /**
     * Starts as true, so the app opens in dark mode until toggleDarkMode flips it; nothing here
     * stores the choice.
     */
    val isDarkMode: StateFlow<Boolean> = _isDarkMode.asStateFlow()

    // ── Home & Content Data ──
    private val _recentPosts = MutableStateFlow<List<WPPost>>(emptyList())
    /**
     * Filled by both the boot prefetch and loadHomeData; getCachedPost also searches this list and
     * the featured list.
     */
    val recentPosts: StateFlow<List<WPPost>> = _recentPosts.asStateFlow()

    private val _featuredPosts = MutableStateFlow<List<WPPost>>(emptyList())
    val featuredPosts: StateFlow<List<WPPost>> = _featuredPosts.asStateFlow()

    private val _categories = MutableStateFlow<List<WPCategory>>(emptyList())
    val categories: StateFlow<List<WPCategory>> = _categories.asStateFlow()

    private val _isLoading = MutableStateFlow(false)
    /**
     * isLoading and errorMessage are set only by loadHomeData; the boot prefetch leaves both
     * untouched.
     */
    val isLoading: StateFlow<Boolean> = _isLoading.asStateFlow()

    private val _errorMessage = MutableStateFlow<String?>(null)
    val errorMessage: StateFlow<String?> = _errorMessage.asStateFlow()

    // ── Interactive Labs & Games Data ──
    private val _simulators = MutableStateFlow(InteractiveData.simulators)
    /**
     * The three catalog lists start with the built-in InteractiveData entries, so screens have
     * content before refreshInteractiveData replaces or extends them.
     */
    val simulators: StateFlow<List<InteractiveItem>> = _simulators.asStateFlow()

    private val _games = MutableStateFlow(InteractiveData.games)
    val games: StateFlow<List<InteractiveItem>> = _games.asStateFlow()

    private val _calculators = MutableStateFlow(InteractiveData.calculators)
    val calculators: StateFlow<List<InteractiveItem>> = _calculators.asStateFlow()

    // ── Tab Navigation State ──
    private val _selectedBottomTabIndex = MutableStateFlow(0) // 0=Home, 1=Explore
    /**
     * Index 1 is the Explore tab; navigateToExploreTab sets it and handleMainBackPress returns to
     * 0.
     */
    val selectedBottomTabIndex: StateFlow<Int> = _selectedBottomTabIndex.asStateFlow()

    private val _selectedExploreTab = MutableStateFlow(0) // 0=Blogs, 1=Simulators, 2=Games, 3=Calculators, 4=Quizzes
    val selectedExploreTab: StateFlow<Int> = _selectedExploreTab.asStateFlow()

    private val _exploreCategoryIdFilter = MutableStateFlow<Int?>(null)
    /**
     * The three explore filters are always written together, by setExploreFilters or
     * navigateToExploreTab; a null value clears that filter.
     */
    val exploreCategoryIdFilter: StateFlow<Int?> = _exploreCategoryIdFilter.asStateFlow()

    private val _exploreCategoryNameFilter = MutableStateFlow<String?>(null)
    val exploreCategoryNameFilter: StateFlow<String?> = _exploreCategoryNameFilter.asStateFlow()

    private val _exploreSearchQueryFilter = MutableStateFlow<String?>(null)
    val exploreSearchQueryFilter: StateFlow<String?> = _exploreSearchQueryFilter.asStateFlow()

    private val _navigatedFromHome = MutableStateFlow(false)
    /**
     * True when Explore was opened from a Home shortcut; back navigation resets it, and so does
     * setSelectedBottomTab unless fromHome is passed.
     */
    val navigatedFromHome: StateFlow<Boolean> = _navigatedFromHome.asStateFlow()

    fun setSelectedExploreTab(tabIndex: Int) {
        _selectedExploreTab.value = tabIndex
    }

    /**
     * fromHome defaults to false, so a plain tab tap clears the from-home flag.
     */
    fun setSelectedBottomTab(index: Int, fromHome: Boolean = false) {
        _selectedBottomTabIndex.value = index
        _navigatedFromHome.value = fromHome
    }

    /**
     * Only changes the filters; the selected tabs stay as they are.
     */
    fun setExploreFilters(categoryId: Int?, categoryName: String?, searchQuery: String?) {
        _exploreCategoryIdFilter.value = categoryId
        _exploreCategoryNameFilter.value = categoryName
        _exploreSearchQueryFilter.value = searchQuery
    }

    /**
     * Sets the filters first, then the explore tab, then switches the bottom tab to Explore, so
     * anyone reacting to the bottom tab finds the filters and sub-tab already in place. Omitted
     * filter arguments are null and clear earlier filters. Example: navigateToExploreTab(4) opens
     * Quizzes with no filters.
     */
    fun navigateToExploreTab(targetTab: Int, categoryId: Int? = null, categoryName: String? = null, searchQuery: String? = null) {
        _exploreCategoryIdFilter.value = categoryId
        _exploreCategoryNameFilter.value = categoryName
        _exploreSearchQueryFilter.value = searchQuery
        _selectedExploreTab.value = targetTab
        _navigatedFromHome.value = true
        _selectedBottomTabIndex.value = 1
    }

    /**
     * Returns true when it handled the press by moving from any other tab back to Home; returns
     * false on Home so the caller can run the default back action.
     */
    fun handleMainBackPress(): Boolean {
        if (_selectedBottomTabIndex.value != 0) {
            _selectedBottomTabIndex.value = 0
            _navigatedFromHome.value = false
            return true
        }
        return false
    }

    // ── Reading State: Text Size Multiplier ──
    val textSizeMultiplier = repository.textSizeMultiplier

    /**
     * Writes go through the repository; textSizeMultiplier above is the repository's own flow, so
     * the new value is read from there.
     */
    fun setTextSizeMultiplier(multiplier: Float) {
        repository.setTextSizeMultiplier(multiplier)
    }

    // ── Lab Usage Tracking: Launched Labs Sync ──
    val launchedLabModules = repository.launchedLabModules
    /**
     * Mirrors the repository's count flow as a StateFlow that collects from the start; until the
     * first emission it holds the size of the current launched-lab value.
     */
    val launchedLabModulesCount = repository.launchedLabModulesCount.stateIn(
        scope = viewModelScope,
        started = SharingStarted.Eagerly,
        initialValue = repository.launchedLabModules.value.size
    )

    fun trackLabModuleLaunch(url: String) {
        // The lab is recorded locally first. A cloud sync follows only for a signed-in user; it
        // sends the lab list as read when the coroutine runs, null for saved blogs, and marks the
        // change as an explicit user action.
        repository.trackLabModuleLaunch(url)
        val user = currentUser.value
        if (user != null) {
            viewModelScope.launch {
                repository.syncUserMetaToCloud(
                    userId = user.id,
                    username = user.username,
                    email = user.email,
                    savedBlogs = null,
                    activeLabs = launchedLabModules.value,
                    isExplicitUserAction = true
                )
            }
        }
    }

    fun removeLabModule(url: String) {
        // The removed url is also passed as removedLabUrls alongside the updated list.
        repository.removeLaunchedLabModule(url)
        // Without a signed-in user the removal stays local only.
        val user = currentUser.value
        if (user != null) {
            viewModelScope.launch {
                repository.syncUserMetaToCloud(
                    userId = user.id,
                    username = user.username,
                    email = user.email,
                    savedBlogs = null,
                    activeLabs = launchedLabModules.value,
                    isExplicitUserAction = true,
                    removedLabUrls = listOf(url)
                )
            }
        }
    }

    // ── Bookmark State: exposed from the repository ──
    val bookmarkedPosts = repository.bookmarkedPosts

    suspend fun getPageBySlug(slug: String): WPPost? {
        return repository.getPageBySlug(slug)
    }

    fun getCachedPost(postId: Int): WPPost? {
        // Looks in the repository cache first, then in recent, featured and bookmarked posts, and
        // returns the first post with a matching id or null. It makes no network call, so code
        // that cannot suspend can use it.
        return repository.getCachedPost(postId)
            ?: _recentPosts.value.find { it.id == postId }
            ?: _featuredPosts.value.find { it.id == postId }
            ?: bookmarkedPosts.value.find { it.id == postId }
    }

    suspend fun getPostById(postId: Int): WPPost? {
        // Unlike getCachedPost this suspends and goes through the repository; the result is not
        // added to the post cache here.
        return repository.getPostById(postId)
    }

    // ── App Live Settings & Updates Logic ──

    data class AppUpdateInfo(
        val isUpdateAvailable: Boolean = false,
        val currentVersion: String = "2.0.3",
        val latestVersion: String = "2.0.3",
        val updateUrl: String = "https://portal.example/app-release.apk",
        val releaseNotes: String = "• New interactive physics simulations & challenges\n" +
                "• Enhanced performance & instant UI transitions\n" +
                "• Complete quiz stability improvements",
        val isForced: Boolean = false
    )

    /**
     * Starts with the default AppUpdateInfo, which reports no update and equal current and latest
     * versions, until fetchAppSettings replaces it.
     */
    private val _appUpdateInfo = MutableStateFlow(AppUpdateInfo())
    val appUpdateInfo: StateFlow<AppUpdateInfo> = _appUpdateInfo.asStateFlow()

    /**
     * Holds the last fetched settings; isFeatureLocked and isTabLocked read it by default, so
     * before the first fetch every lock uses the AppSettingsResponse defaults.
     */
    private val _appSettings = MutableStateFlow(AppSettingsResponse())
    val appSettings: StateFlow<AppSettingsResponse> = _appSettings.asStateFlow()

    init {
        /**
         * Second init block: launches the boot prefetch as soon as the view model is created.
         */
        preWarmAndFetchBootData()
    }

    /**
     * Returns true only when the remote version is strictly newer. Example: installed "2.0.3" and
     * remote "v2.1-beta" clean to "2.0.3" and "2.1"; the segments [2,0,3] and [2,1] tie at 2, then
     * 1 > 0 gives true. The shorter list is padded with 0, so "2.0" against "2.0.0" gives false.
     */
    fun isVersionNewer(installedVersion: String, remoteVersion: String): Boolean {
        if (remoteVersion.isBlank()) return false
        
        // Clean both strings: remove a leading 'v' or 'V' and anything after a '-' or a space
        val cleanInstalled = installedVersion.trim()
            .removePrefix("v")
            .removePrefix("V")
            .substringBefore("-")
            .substringBefore(" ")
        
        val cleanRemote = remoteVersion.trim()
            .removePrefix("v")
            .removePrefix("V")
            .substringBefore("-")
            .substringBefore(" ")
            
        // Identical cleaned strings skip the numeric comparison.
        if (cleanInstalled == cleanRemote) return false
        
        // Segments that are not whole numbers are dropped, so later segments move left: "2.x.5"
        // compares as [2,5].
        val installedSegments = cleanInstalled.split(".").mapNotNull { it.toIntOrNull() }
        val remoteSegments = cleanRemote.split(".").mapNotNull { it.toIntOrNull() }
        
        val maxLen = maxOf(installedSegments.size, remoteSegments.size)
        for (i in 0 until maxLen) {
            val installedPart = if (i in installedSegments.indices) installedSegments[i] else 0
            val remotePart = if (i in remoteSegments.indices) remoteSegments[i] else 0
            if (remotePart > installedPart) return true
            if (remotePart < installedPart) return false
        }
        // Every segment equal after padding means the remote version is not newer.
        return false
    }

    /**
     * Runs in the background. If getAppSettings throws, the stack trace is printed and both
     * appSettings and appUpdateInfo keep their previous values.
     */
    fun fetchAppSettings() {
        viewModelScope.launch {
            try {
                val settings = repository.getAppSettings()
                _appSettings.value = settings

                // Check app updates from fetched settings
                // Falls back to the minimum version when latestAppVersion is missing, then to an empty string
                val remoteLatest = settings.latestAppVersion
                    ?: settings.appVersionMin
                    ?: ""
                
                // The installed version is this fixed string, which matches the default in
                // AppUpdateInfo.
                val currentInstalled = "2.0.3"
                // Example: a null latestAppVersion with appVersionMin "2.1.0" gives remoteLatest
                // "2.1.0", which is newer than "2.0.3", so an update is flagged. With both null,
                // the empty string makes isVersionNewer return false and latestVersion falls back
                // to the installed version.
                val updateAvailable = isVersionNewer(currentInstalled, remoteLatest)
                
                val fallbackUrl = "https://portal.example/app-release.apk"
                val fallbackNotes = "• New interactive physics simulations & challenges\n" +
                        "• Enhanced performance & instant UI transitions\n" +
                        "• Complete quiz stability improvements"

                // A blank URL or blank notes from the server count as missing and fall back to the
                // fixed defaults; isForced is copied as is, even when no newer version was found.
                _appUpdateInfo.value = AppUpdateInfo(
                    isUpdateAvailable = updateAvailable,
                    currentVersion = currentInstalled,
                    latestVersion = if (remoteLatest.isNotBlank()) remoteLatest else currentInstalled,
                    updateUrl = settings.appUpdateUrl?.takeIf { it.isNotBlank() } ?: fallbackUrl,
                    releaseNotes = settings.appUpdateNotes?.takeIf { it.isNotBlank() } ?: fallbackNotes,
                    isForced = settings.isForceUpdate
                )
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }

    /**
     * A signed-in user is never locked out. Otherwise the name is lowercased and matched against
     * singular and plural module names, and unknown names are never locked. Example: "Games"
     * becomes "games" and returns settings.lockGames.
     */
    fun isFeatureLocked(feature: String, settings: AppSettingsResponse = _appSettings.value): Boolean {
        // Any actively logged-in user gains immediate unlimited access to all app modules
        if (isLoggedIn.value) {
            return false
        }
        
        // Otherwise, lock features if the remote "lock" flag key is true (default is open/unlocked)
        return when (feature.lowercase()) {
            "blog", "blogs", "article", "articles" -> settings.lockBlogs
            "simulator", "simulators" -> settings.lockSimulators
            "game", "games" -> settings.lockGames
            "calculator", "calculators" -> settings.lockCalculators
            "quiz", "quizzes" -> settings.lockQuizzes
            else -> false
        }
    }

    /**
     * Same rule keyed by tab index. The indexes follow the explore tab order, 0 Blogs to 4
     * Quizzes, and any other index is unlocked.
     */
    fun isTabLocked(tabIndex: Int, settings: AppSettingsResponse = _appSettings.value): Boolean {
        // Any actively logged-in user unlocks access to all module tabs
        if (isLoggedIn.value) {
            return false
        }
        
        // If not logged in, lock tabs if the remote "lock" flag key is true (default is open/unlocked)
        return when (tabIndex) {
            0 -> settings.lockBlogs
            1 -> settings.lockSimulators
            2 -> settings.lockGames
            3 -> settings.lockCalculators
            4 -> settings.lockQuizzes
            else -> false
        }
    }

    // ── Notifications Center Logic ──
    val notifications: StateFlow<List<AppNotification>> = repository.notificationsFlow
    /**
     * Counts notifications whose isRead is false; collected eagerly and holds 0 until the
     * repository flow first emits.
     */
    val unreadNotificationCount: StateFlow<Int> = repository.notificationsFlow
        .map { list -> list.count { !it.isRead } }
        .stateIn(viewModelScope, SharingStarted.Eagerly, 0)

    fun refreshNotifications() {
        // Any return value of the fetch is ignored; the UI reads notifications instead.
        viewModelScope.launch {
            repository.fetchNotifications()
        }
    }

    fun markNotificationAsRead(id: Long) {
        // The mark-as-read calls go straight to the repository and run on the caller's thread.
        repository.markNotificationAsRead(id)
    }

    fun markAllNotificationsAsRead() {
        repository.markAllNotificationsAsRead()
    }

    // ── Background/Prefetch Boot Data ──
    fun preWarmAndFetchBootData() {
        // Each task is its own child coroutine with its own try, so the tasks run at the same time
        // and one failing fetch neither stops nor cancels the others; a failure leaves the earlier
        // state in place.
        viewModelScope.launch {
            // Task 1: Fetch Featured Articles
            launch {
                try {
                    val featured = repository.getFeaturedArticles()
                    _featuredPosts.value = featured
                    // Featured posts are cached only when there are some, while recent posts below
                    // are cached even when the list is empty.
                    if (featured.isNotEmpty()) {
                        cachePosts(featured)
                    }
                } catch (e: Exception) {
                    // Silent offline failure
                }
            }
            
            // Task 2: Fetch Recent Posts
            launch {
                try {
                    val recent = repository.getRecentPosts(1, 10)
                    _recentPosts.value = recent
                    cachePosts(recent)
                } catch (e: Exception) {
                    // Silent offline failure
                }
            }

            // Task 3: Fetch Categories
            launch {
                try {
                    val cats = repository.getCategories()
                    _categories.value = cats
                } catch (e: Exception) {
                    // Silent offline failure
                }
            }

            // Task 4: Fetch live interactive catalog data
            launch {
                try {
                    // refreshInteractiveData launches its own coroutine, so this task ends right
                    // away and the try only covers starting it.
                    refreshInteractiveData()
                } catch (e: Exception) {
                    // Silent offline failure
                }
            }

            // Task 5: Pre-warm Simulator Catalog Cache
            launch {
                try {
                    // The returned list is discarded here.
                    repository.getSimulators(1, 20)
                } catch (e: Exception) {
                    // Silent offline failure
                }
            }

            // Task 6: Sync User Metadata & Remote Profile (If logged in)
            val user = authManager.currentUser.value
            // The user is read once, when the parent coroutine runs; the pull needs at least one
            // non-blank identifier among id, username and email.
            if (user != null && (!user.id.isNullOrBlank() || !user.username.isNullOrBlank() || !user.email.isNullOrBlank())) {
                launch {
                    try {
                        repository.fetchUserMetaFromCloud(user.id, user.username, user.email)
                    } catch (e: Exception) {
                        // Silent offline failure
                    }
                }
            }
        }
    }

    // ── Quiz Cloud Data Management ──
    private val _quizCategories = MutableStateFlow<List<QuizCategory>>(emptyList())
    val quizCategories: StateFlow<List<QuizCategory>> = _quizCategories.asStateFlow()

    private val _isQuizCategoriesLoading = MutableStateFlow(false)
    val isQuizCategoriesLoading: StateFlow<Boolean> = _isQuizCategoriesLoading.asStateFlow()

    private val _quizCategoriesError = MutableStateFlow<String?>(null)
    val quizCategoriesError: StateFlow<String?> = _quizCategoriesError.asStateFlow()

    fun loadQuizCategories(forceRefresh: Boolean = false) {
        // Returns early when categories are already loaded, unless forceRefresh is set.
        if (!forceRefresh && _quizCategories.value.isNotEmpty()) return
        viewModelScope.launch {
            _isQuizCategoriesLoading.value = true
            _quizCategoriesError.value = null
            try {
                val fetched = repository.getQuizCategories()
                // An empty response never replaces a loaded list; the retry message appears only
                // when there is nothing to show.
                if (fetched.isNotEmpty()) {
                    _quizCategories.value = fetched
                    _quizCategoriesError.value = null
                } else if (_quizCategories.value.isEmpty()) {
                    // If empty and nothing is cached, show a retry message
                    _quizCategoriesError.value = "No quiz topics found. Please tap retry."
                }
            } catch (e: Exception) {
                // The error is shown only when there is no list to show, so a failed forced
                // refresh keeps the old categories and sets no message.
                if (_quizCategories.value.isEmpty()) {
                    _quizCategoriesError.value = "Failed to load quiz categories: ${e.localizedMessage ?: "Network error"}"
                }
            } finally {
                // Cleared in finally, so the spinner stops on success, on an empty result and on
                // error alike.
                _isQuizCategoriesLoading.value = false
            }
        }
    }

    suspend fun fetchQuestionsForQuiz(categoryId: Int?, subcategoryId: Int?, limit: Int = 10): List<QuizQuestion> {
        // Passes straight through; errors from the repository reach the caller.
        return repository.getQuizQuestions(categoryId, subcategoryId, limit)
    }

    // ── Cloud User Data Sync Trigger ──
    fun syncCloudUserData() {
        val user = currentUser.value
        // Launches a metadata pull only for a signed-in user with at least one non-blank
        // identifier.
        if (user != null && (!user.id.isNullOrBlank() || !user.username.isNullOrBlank() || !user.email.isNullOrBlank())) {
            viewModelScope.launch {
                repository.fetchUserMetaFromCloud(user.id, user.username, user.email)
            }
        }
    }

    fun toggleDarkMode() {
        _isDarkMode.value = !_isDarkMode.value
    }

    /**
     * Loads featured posts, recent posts and categories one after another. The first exception
     * stops the rest, sets errorMessage and leaves the later lists as they were. Example: if
     * getCategories fails, both post lists are already updated but categories keep the old list.
     */
    fun loadHomeData() {
        viewModelScope.launch {
            _isLoading.value = true
            _errorMessage.value = null
            try {
                // Load Featured Articles
                val featured = repository.getFeaturedArticles()
                _featuredPosts.value = featured
                if (featured.isNotEmpty()) {
                    cachePosts(featured)
                }

                // Load Recent Posts
                val recent = repository.getRecentPosts(page = 1, perPage = 10)
                _recentPosts.value = recent
                cachePosts(recent)

                // Load Categories
                val fetchedCategories = repository.getCategories()
                _categories.value = fetchedCategories

            } catch (e: Exception) {
                _errorMessage.value = e.message ?: "Failed to connect to WordPress"
            } finally {
                _isLoading.value = false
            }
        }
    }

    fun toggleBookmark(post: WPPost) {
        // Read before the toggle: the log shows the previous state, and an unsave is sent as a removal.
        val currentlyBookmarked = repository.isBookmarked(post.id)
        repository.toggleBookmark(post)
        
        val user = currentUser.value
        android.util.Log.d("SAVED_BLOG_DEBUG", "TOGGLE BOOKMARK: post_id=${post.id}, wasBookmarked=$currentlyBookmarked, new_count=${bookmarkedPosts.value.size}")

        // The cloud sync needs a signed-in user with at least one non-blank identifier. It sends
        // the full bookmark and lab lists as read inside the coroutine, and the change is not
        // marked as an explicit user action.
        if (user != null && (!user.id.isNullOrBlank() || !user.username.isNullOrBlank() || !user.email.isNullOrBlank())) {
            viewModelScope.launch {
                repository.syncUserMetaToCloud(
                    userId = user.id,
                    username = user.username,
                    email = user.email,
                    savedBlogs = bookmarkedPosts.value,
                    activeLabs = launchedLabModules.value,
                    isExplicitUserAction = false,
                    removedBlogIds = if (currentlyBookmarked) listOf(post.id) else null
                )
            }
        }
    }

    fun isBookmarked(postId: Int): Boolean {
        return repository.isBookmarked(postId)
    }

    suspend fun getPostsByCategory(categoryId: Int): List<WPPost> {
        // Fetches the first 10 posts of the category and caches them; any error returns an empty
        // list, which looks the same as a category with no posts.
        return try {
            val posts = repository.getPostsByCategory(categoryId, page = 1, perPage = 10)
            cachePosts(posts)
            posts
        } catch (e: Exception) {
            emptyList()
        }
    }

    suspend fun searchPosts(query: String): List<WPPost> {
        // Same pattern as getPostsByCategory, with up to 20 results.
        return try {
            val posts = repository.searchPosts(query, page = 1, perPage = 20)
            cachePosts(posts)
            posts
        } catch (e: Exception) {
            emptyList()
        }
    }

    suspend fun getPostsPaged(page: Int, categoryId: Int? = null, searchQuery: String? = null): List<WPPost> {
        // A non-empty search query wins over the category, and with neither the recent feed is
        // paged; every branch uses 15 per page. Errors return an empty list, which a pager cannot
        // tell apart from the end of the results.
        return try {
            val posts = if (!searchQuery.isNullOrEmpty()) {
                repository.searchPosts(searchQuery, page = page, perPage = 15)
            } else if (categoryId != null) {
                repository.getPostsByCategory(categoryId, page = page, perPage = 15)
            } else {
                repository.getRecentPosts(page = page, perPage = 15)
            }
            cachePosts(posts)
            posts
        } catch (e: Exception) {
            emptyList()
        }
    }

    suspend fun requestPasswordReset(email: String): Result<String> {
        return repository.requestPasswordReset(email)
    }

    fun refreshInteractiveData() {
        // Works in stages: the unified module response, then paged simulator and game posts when
        // that response gave no simulators, then the calculator merge, and last a rewrite of
        // stored lab entries against the resulting catalog.
        viewModelScope.launch {
            var dynamicSimulatorsLoaded = false
            
            // Try to load fully dynamic, automatic catalog from our custom Cloud JSON Handshake
            try {
                val cloudResponse = repository.getUnifiedModules()
                if (cloudResponse != null) {
                    // Each list is replaced only when the response has entries for it. Only the
                    // simulators decide whether the paged fallback below runs, so games taken from
                    // this response can still be replaced by paged games.
                    if (!cloudResponse.simulators.isNullOrEmpty()) {
                        _simulators.value = cloudResponse.simulators
                        dynamicSimulatorsLoaded = true
                    }
                    if (!cloudResponse.games.isNullOrEmpty()) {
                        _games.value = cloudResponse.games
                    }
                    if (!cloudResponse.calculators.isNullOrEmpty()) {
                        _calculators.value = cloudResponse.calculators
                    }
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }

            // Fallback/Supplement with standard WordPress REST API loops if unified handshake isn't active
            if (!dynamicSimulatorsLoaded) {
                // Fetch dynamic simulators from API with full pagination
                val fetchedSimulators = mutableListOf<InteractiveItem>()
                var page = 1
                try {
                    // Reads pages of 20 until a page is empty or shorter than 20. Example: 45
                    // simulator posts give pages of 20, 20 and 5, and the loop stops after page 3.
                    // The try wraps the whole loop, so an error keeps the posts from earlier
                    // pages.
                    while (true) {
                        val posts = repository.getSimulators(page = page, perPage = 20)
                        if (posts.isEmpty()) break
                        posts.forEach { post ->
                            fetchedSimulators.add(post.toInteractiveItem("Mechanics"))
                        }
                        if (posts.size < 20) break
                        page++
                    }
                } catch (e: Exception) {
                    // Ignore and fallback to default
                }

                // An empty fetch keeps the current list; the built-in list is restored only when
                // the current one is empty.
                if (fetchedSimulators.isNotEmpty()) {
                    _simulators.value = fetchedSimulators
                } else if (_simulators.value.isEmpty()) {
                    _simulators.value = InteractiveData.simulators
                }

                // Fetch dynamic games from API with full pagination
                val fetchedGames = mutableListOf<InteractiveItem>()
                var gPage = 1
                try {
                    while (true) {
                        val posts = repository.getGames(page = gPage, perPage = 20)
                        if (posts.isEmpty()) break
                        // The post with id 8 is skipped. Titles containing Pendulum, in any case,
                        // go to Oscillations and all others go to Mechanics.
                        posts.filter { it.id != 8 }.forEach { post ->
                            val category = if (post.title.rendered.contains("Pendulum", ignoreCase = true)) {
                                "Oscillations"
                            } else {
                                "Mechanics"
                            }
                            fetchedGames.add(post.toInteractiveItem(category))
                        }
                        if (posts.size < 20) break
                        gPage++
                    }
                } catch (e: Exception) {
                    // Ignore and fallback to default
                }

                if (fetchedGames.isNotEmpty()) {
                    _games.value = fetchedGames
                } else if (_games.value.isEmpty()) {
                    _games.value = InteractiveData.games
                }
            }

            // Always fetch calculators from web page and merge with baseline fallback
            val calcs = _calculators.value.toMutableList()
            // The current calculators, whether built-in or from the unified response, are the
            // base. A web calculator is added only when no existing entry has a similar title or
            // the same launch URL, so existing entries always win.
            try {
                val fetchedWebCalcs = repository.fetchLiveCalculatorsFromWeb()
                fetchedWebCalcs.forEach { wc ->
                    val isSimilar = calcs.any {
                        areTitlesSimilar(it.title, wc.title) || it.launchUrl == wc.launchUrl
                    }
                    if (!isSimilar) {
                        calcs.add(wc)
                    }
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }

            // calcs holds at least the previous list, so it is empty only when that list was; in
            // that case the built-in calculators are restored.
            if (calcs.isNotEmpty()) {
                _calculators.value = calcs
            } else if (_calculators.value.isEmpty()) {
                _calculators.value = InteractiveData.calculators
            }

            // Offline Migration Cleanup: Convert stale short-slugs to full direct links and remove renamed slugs
            val currentLaunched = launchedLabModules.value
            // Resolving against all three lists lets a stored entry match any kind of module.
            val combinedList = _simulators.value + _games.value + _calculators.value
            
            // Each stored entry becomes the launch URL of its resolved item. An unresolved entry
            // is kept only if it already starts with the fixed full-link prefix; otherwise it is
            // dropped. Blank entries are removed and duplicates collapse into one in the set.
            val cleanedLaunched = currentLaunched.mapNotNull { storedSlug ->
                val item = InteractiveData.resolveCanonicalItem(storedSlug, combinedList)
                item?.launchUrl ?: if (storedSlug.startsWith("https://learnlab.example/")) storedSlug else null
            }.filter { it.isNotBlank() }.toSet()
            
            // Writes back only when the cleaned set differs from the stored value; saved blogs are
            // passed as null.
            if (cleanedLaunched != currentLaunched) {
                repository.updateLocalStateFromCloud(savedBlogs = null, activeLabs = cleanedLaunched.toList())
            }
        }
    }

    private fun cachePosts(posts: List<WPPost>) {
        repository.cachePosts(posts)
    }

    /**
     * Lowercases both titles, removes the words simulator, game and calculator as well as dashes
     * and spaces, then treats the titles as similar when either contains the other. Example:
     * "Projectile Motion Calculator" and "projectile-motion" both reduce to "projectilemotion".
     */
    private fun areTitlesSimilar(title1: String, title2: String): Boolean {
        val t1 = title1.lowercase()
            .replace("simulator", "")
            .replace("game", "")
            .replace("calculator", "")
            .replace("-", "")
            .replace(" ", "")
            .trim()
        val t2 = title2.lowercase()
            .replace("simulator", "")
            .replace("game", "")
            .replace("calculator", "")
            .replace("-", "")
            .replace(" ", "")
            .trim()
        return t1.contains(t2) || t2.contains(t1)
    }

    /**
     * Turns a post into a catalog item. Title and excerpt HTML are decoded to plain text and
     * trimmed, and line breaks in the excerpt become spaces. A missing excerpt gives an empty
     * description, a missing image uses a fixed default image, and the post link becomes the
     * launch URL.
     */
    private fun WPPost.toInteractiveItem(catName: String): InteractiveItem {
        val cleanTitle = android.text.Html.fromHtml(title.rendered, android.text.Html.FROM_HTML_MODE_LEGACY).toString().trim()
        val cleanContent = if (excerpt?.rendered != null) {
            android.text.Html.fromHtml(excerpt.rendered, android.text.Html.FROM_HTML_MODE_LEGACY).toString().trim().replace("\n", " ")
        } else {
            ""
        }
        return InteractiveItem(
            id = id.toString(),
            title = cleanTitle,
            description = cleanContent,
            imageUrl = imageUrl ?: "https://portal.example/wp-content/uploads/2026/08/App-Logo.jpg",
            category = catName,
            launchUrl = link
        )
    }

    // ── Reader Reviews & Ratings Center ──
    private val _communityReviews = MutableStateFlow<List<UserReviewItem>>(emptyList())
    val communityReviews: StateFlow<List<UserReviewItem>> = _communityReviews.asStateFlow()

    fun fetchCommunityReviews() {
        // Requests up to 100 reviews and replaces the list; on error the previous list stays.
        viewModelScope.launch {
            try {
                val list = repository.getReviews(100)
                _communityReviews.value = list
            } catch (e: Exception) {
                // Silent offline failure
            }
        }
    }

    fun submitReview(rating: Int, comment: String, onResult: (Boolean, String) -> Unit) {
        // The user is read before launching. An anonymous review goes out with the fallback name
        // and a null email and id.
        val user = authManager.currentUser.value
        viewModelScope.launch {
            val finalName = user?.username ?: "Physics Scholar"
            val finalEmail = user?.email
            val finalUserId = user?.id
            
            val result = repository.submitReview(rating, comment, finalName, finalEmail, finalUserId)
            if (result.isSuccess) {
                val msg = result.getOrNull() ?: "Thank you for your review!"
                
                // Optimistically append/replace review instantly in local UI
                val currentList = _communityReviews.value
                // Removes any earlier review by this user so the new one takes its place. A review
                // matches by user id, by email ignoring case, or by username ignoring case, unless
                // the username is blank or is the fallback name that anonymous reviewers would
                // share.
                val filteredList = currentList.filterNot {
                    (finalUserId != null && it.getUserId() == finalUserId) ||
                    (finalEmail != null && !it.userEmail.isNullOrBlank() && it.userEmail.equals(finalEmail, ignoreCase = true)) ||
                    (!user?.username.isNullOrBlank() && user?.username != "Physics Scholar" && !it.userName.isNullOrBlank() && it.userName.equals(user?.username, ignoreCase = true))
                }
                // A local entry with a time-based id is placed first in the list until the refetch
                // below replaces the whole list.
                val newReviewItem = UserReviewItem(
                    id = "rev_${System.currentTimeMillis()}",
                    userId = finalUserId,
                    userName = finalName,
                    userEmail = finalEmail,
                    rating = rating,
                    reviewComment = comment,
                    createdAt = "Just now",
                    status = "approved"
                )
                _communityReviews.value = listOf(newReviewItem) + filteredList
                
                // Re-sync dynamic list async after post success
                fetchCommunityReviews()
                
                // fetchCommunityReviews starts its own coroutine, so this callback runs right away
                // without waiting for the refetch.
                onResult(true, msg)
            } else {
                // On failure the review list is left untouched.
                onResult(false, result.exceptionOrNull()?.message ?: "Unable to submit review. Please try again.")
            }
        }
    }
}
