/*
 * Declares the site's REST calls for Retrofit and builds the one client that serves them. Callers
 * read WordPressApi.service, which returns a cached implementation as long as siteUrl gives the
 * same address, and builds a new one otherwise. Every request passes an interceptor that asks the
 * token provider, set by MainActivity, for the session token at send time, so signing in or out
 * needs no rebuild. Responses are parsed by the Gson from createResilientGson.
 */
package com.example.physicsfundamentals.data.network

import com.example.physicsfundamentals.data.model.AppSettingsResponse
import com.example.physicsfundamentals.data.model.DeleteAccountRequest
import com.example.physicsfundamentals.data.model.DeleteAccountResponse
import com.example.physicsfundamentals.data.model.LabsCatalogResponse
import com.example.physicsfundamentals.data.model.LoginRequest
import com.example.physicsfundamentals.data.model.LoginResponse
import com.example.physicsfundamentals.data.model.NotificationListResponse
import com.example.physicsfundamentals.data.model.QuizCategoriesResponse
import com.example.physicsfundamentals.data.model.QuizQuestionsResponse
import com.example.physicsfundamentals.data.model.RegisterRequest
import com.example.physicsfundamentals.data.model.RegisterResponse
import com.example.physicsfundamentals.data.model.RegisterTokenRequest
import com.example.physicsfundamentals.data.model.RegisterTokenResponse
import com.example.physicsfundamentals.data.model.ResetPasswordRequest
import com.example.physicsfundamentals.data.model.ResetPasswordResponse
import com.example.physicsfundamentals.data.model.ReviewListResponse
import com.example.physicsfundamentals.data.model.SubmitReviewRequest
import com.example.physicsfundamentals.data.model.SubmitReviewResponse
import com.example.physicsfundamentals.data.model.UnifiedModulesResponse
import com.example.physicsfundamentals.data.model.UserMetaSyncRequest
import com.example.physicsfundamentals.data.model.UserMetaSyncResponse
import com.example.physicsfundamentals.data.model.WPCategory
import com.example.physicsfundamentals.data.model.WPPost
import com.example.physicsfundamentals.data.model.createResilientGson
import java.util.concurrent.TimeUnit
import okhttp3.OkHttpClient
import okhttp3.ResponseBody
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.Path
import retrofit2.http.Query

/**
 * The site's REST endpoints: WordPress core under wp-json/wp/v2, the app's own under
 * wp-json/physics-app/v1. Paths are relative to [siteUrl].
 */
interface WordPressService {
    /**
     * Retrofit appends page and per_page to the query already in the path; _embed has WordPress
     * include linked data, such as the author and featured media, in each post.
     */
    @GET("wp-json/wp/v2/posts?_embed")
    suspend fun getPosts(@Query("page") page: Int, @Query("per_page") perPage: Int): List<WPPost>

    /**
     * Same listing as getPosts, narrowed to one category id.
     */
    @GET("wp-json/wp/v2/posts?_embed")
    suspend fun getPostsByCategory(
        @Query("categories") categoryId: Int,
        @Query("page") page: Int,
        @Query("per_page") perPage: Int
    ): List<WPPost>

    @GET("wp-json/wp/v2/posts?_embed")
    suspend fun searchPosts(
        @Query("search") query: String,
        @Query("page") page: Int,
        @Query("per_page") perPage: Int
    ): List<WPPost>

    /**
     * The "_" value only makes each address differ, so a cached answer for an earlier call isn't
     * reused; the "t" parameters below do the same.
     */
    @GET("wp-json/wp/v2/posts?sticky=true&_embed")
    suspend fun getStickyPosts(@Query("_") cacheBuster: Long): List<WPPost>

    @GET("wp-json/wp/v2/posts/{id}?_embed")
    suspend fun getPostById(@Path("id") id: Int): WPPost?

    @GET("wp-json/wp/v2/categories?per_page=100")
    suspend fun getCategories(): List<WPCategory>

    /**
     * WordPress answers a slug query with a list, which is empty when no page has that slug.
     */
    @GET("wp-json/wp/v2/pages")
    suspend fun getPageBySlug(@Query("slug") slug: String, @Query("_") cacheBuster: Long): List<WPPost>

    @GET("wp-json/physics-app/v1/featured-articles")
    suspend fun getFeaturedArticles(@Query("_") cacheBuster: Long): List<WPPost>

    /**
     * The three lab listings page the same way as posts.
     */
    @GET("wp-json/physics-app/v1/simulators")
    suspend fun getSimulators(@Query("page") page: Int, @Query("per_page") perPage: Int): List<WPPost>

    @GET("wp-json/physics-app/v1/games")
    suspend fun getGames(@Query("page") page: Int, @Query("per_page") perPage: Int): List<WPPost>

    @GET("wp-json/physics-app/v1/calculators")
    suspend fun getCalculators(@Query("page") page: Int, @Query("per_page") perPage: Int): List<WPPost>

    @GET("wp-json/physics-app/v1/app-settings")
    suspend fun getAppSettings(@Query("t") timestamp: Long): AppSettingsResponse

    /**
     * These bodies are written as JSON by the Gson converter; while a session is active, the
     * interceptor adds its token to these requests too.
     */
    @POST("wp-json/physics-app/v1/auth/login")
    suspend fun loginUser(@Body request: LoginRequest): LoginResponse

    @POST("wp-json/physics-app/v1/auth/register")
    suspend fun registerUser(@Body request: RegisterRequest): RegisterResponse

    @POST("wp-json/physics-app/v1/auth/reset-password")
    suspend fun resetPassword(@Body request: ResetPasswordRequest): ResetPasswordResponse

    @POST("wp-json/physics-app/v1/auth/delete-account")
    suspend fun deleteAccount(@Body request: DeleteAccountRequest): DeleteAccountResponse

    /**
     * Retrofit leaves out any query parameter whose value is null, so callers pass only the
     * identifiers they have.
     */
    @GET("wp-json/physics-app/v1/user-meta")
    suspend fun getUserMeta(
        @Query("user_id") userId: String?,
        @Query("input") input: String?,
        @Query("username") username: String?,
        @Query("email") email: String?,
        @Query("t") timestamp: Long
    ): UserMetaSyncResponse

    @POST("wp-json/physics-app/v1/user-meta")
    suspend fun syncUserMeta(@Body request: UserMetaSyncRequest): UserMetaSyncResponse

    @GET("wp-json/physics-app/v1/reviews")
    suspend fun getReviews(@Query("limit") limit: Int): ReviewListResponse

    @POST("wp-json/physics-app/v1/reviews")
    suspend fun submitReview(@Body request: SubmitReviewRequest): SubmitReviewResponse

    @GET("wp-json/physics-app/v1/notifications")
    suspend fun getNotifications(): NotificationListResponse

    @POST("wp-json/physics-app/v1/device-token")
    suspend fun registerDeviceToken(@Body request: RegisterTokenRequest): RegisterTokenResponse

    @GET("wp-json/physics-app/v1/quiz/categories")
    suspend fun getQuizCategories(): QuizCategoriesResponse

    /**
     * A null category or subcategory is dropped from the query, leaving only the limit.
     */
    @GET("wp-json/physics-app/v1/quiz/questions")
    suspend fun getQuizQuestions(
        @Query("category_id") categoryId: Int?,
        @Query("subcategory_id") subcategoryId: Int?,
        @Query("limit") limit: Int
    ): QuizQuestionsResponse

    @GET("wp-json/physics-app/v1/modules")
    suspend fun getUnifiedModules(): UnifiedModulesResponse

    @GET("wp-json/physics-app/v1/labs-catalog")
    suspend fun getLabsCatalog(): LabsCatalogResponse

    // The public calculators page, parsed as HTML
    @GET("calculators/")
    suspend fun getCalculatorPageHtml(): ResponseBody
}

/**
 * Process-wide holder of the client; its only state is the token provider and the last built
 * service.
 */
object WordPressApi {
    /**
     * A JVM system property; setting it to another address makes the next service read build a
     * client for that address.
     */
    const val SITE_URL_PROPERTY = "physicsfundamentals.site.url"
    private const val DEFAULT_SITE_URL = "https://learnlab.example/"

    /**
     * Volatile because MainActivity sets the provider on the main thread while OkHttp reads it on
     * its own threads.
     */
    @Volatile
    private var sessionTokenProvider: () -> String? = { null }
    /**
     * The last base address paired with the service built for it; read and written only inside the
     * synchronized getter.
     */
    private var built: Pair<String, WordPressService>? = null

    /** The site's address, ending in "/": the system property when set, else the site itself. */
    fun siteUrl(): String {
        // A blank property counts as unset.
        val url = System.getProperty(SITE_URL_PROPERTY)?.takeIf { it.isNotBlank() } ?: DEFAULT_SITE_URL
        // Retrofit requires a base address ending in "/", and the relative paths above resolve
        // against it.
        return if (url.endsWith("/")) url else "$url/"
    }

    /** Built at first use, and again only if the site address has changed since. */
    val service: WordPressService
        /**
         * Synchronized so two threads reading service at once can't each build a client.
         */
        @Synchronized get() {
            val base = siteUrl()
            // Reuses the cached service only if it was built for this exact address.
            built?.takeIf { it.first == base }?.let { return it.second }
            return create(base).also { built = base to it }
        }

    /** Later requests carry the provided token as a bearer token; blank sends none. */
    fun setSessionTokenProvider(provider: () -> String?) {
        sessionTokenProvider = provider
    }

    private fun create(baseUrl: String): WordPressService {
        // Connects give up after 15 seconds and reads after 20; a call that times out fails with
        // an exception to its caller.
        val client = OkHttpClient.Builder()
            .connectTimeout(15, TimeUnit.SECONDS)
            .readTimeout(20, TimeUnit.SECONDS)
            .addInterceptor { chain ->
                val token = sessionTokenProvider()
                // The provider is asked on each request, so the header follows the current
                // session; a null or blank token leaves the request unchanged.
                val request = if (token.isNullOrBlank()) chain.request()
                else chain.request().newBuilder().header("Authorization", "Bearer $token").build()
                chain.proceed(request)
            }
            .build()
        return Retrofit.Builder()
            .baseUrl(baseUrl)
            .client(client)
            .addConverterFactory(GsonConverterFactory.create(createResilientGson()))
            .build()
            .create(WordPressService::class.java)
    }
}
