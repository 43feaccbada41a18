/*
 * Exercises SharedViewModel and DefaultDataRepository end to end against StubSite with no UI. It
 * covers sign-in and registration, bookmark and lab syncing, reviews, the update check and
 * SecurityVault encryption. Calls that return a result are run with runBlocking. Fire-and-forget
 * view-model actions are checked by polling the site's recorded state through await, which idles
 * the main looper so posted work can finish. Each test gets a reset StubSite and a new view model
 * over the application context.
 */
package com.example.physicsfundamentals.data

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.example.physicsfundamentals.data.auth.AuthManager
import com.example.physicsfundamentals.data.model.RenderedText
import com.example.physicsfundamentals.data.model.UserMetaSyncResponse
import com.example.physicsfundamentals.data.model.WPPost
import com.example.physicsfundamentals.data.model.createResilientGson
import com.example.physicsfundamentals.data.security.SecurityVault
import com.example.physicsfundamentals.stubs.StubSite
import com.example.physicsfundamentals.ui.SharedViewModel
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.shadows.ShadowLooper

/** Job 14 (account data sync) and the view model's site calls, with the real repository. */
@RunWith(AndroidJUnit4::class)
class AccountSyncTest {

    private lateinit var context: Context
    private lateinit var vm: SharedViewModel

    @Before
    fun setUp() {
        StubSite.start()
        StubSite.reset()
        context = ApplicationProvider.getApplicationContext()
        vm = SharedViewModel(DefaultDataRepository(context), AuthManager(context))
    }

    /**
     * Polls condition every 20 ms for up to 10 seconds, idling the main looper between checks. On
     * timeout the assertion fails with the given label instead of hanging.
     */
    private fun await(what: String, condition: () -> Boolean) {
        val end = System.currentTimeMillis() + 10_000
        while (!condition()) {
            assertTrue("timed out waiting for $what", System.currentTimeMillis() < end)
            ShadowLooper.idleMainLooper()
            Thread.sleep(20)
        }
    }

    @Test
    fun signInPullsAccountDataAndChangesArePushedToTheSite() {
        // A wrong password returns a failed Result whose message is the site's text, and the view
        // model stays signed out.
        val wrong = runBlocking { vm.loginUser("ada", "newton") }
        assertEquals("Incorrect username or password.", wrong.exceptionOrNull()?.message)
        assertFalse(vm.isLoggedIn.value)

        // Signing in with the email also works. The pulled data is checked right after loginUser
        // returns, with no wait, so the pull must finish inside that call.
        assertTrue(runBlocking { vm.loginUser("ada@example.com", "relativity42") }.isSuccess)
        assertEquals("7", vm.currentUser.value?.id)
        assertEquals(listOf(101), vm.bookmarkedPosts.value.map { it.id })
        // Active labs arrive from the site as a set of full URLs.
        assertEquals(setOf("https://learnlab.example/simulator/vernier-caliper-simulator/"), vm.launchedLabModules.value)

        val ada = StubSite.user("ada")!!
        // getPostById fetches post 103. Toggling it pushes the bookmark in the background, which
        // is why the next line polls the site.
        vm.toggleBookmark(runBlocking { vm.getPostById(103) }!!)
        await("bookmark pushed") { ada.savedBlogIds.toSet() == setOf(101, 103) }
        vm.toggleBookmark(vm.bookmarkedPosts.value.first { it.id == 101 })
        // The site list must equal [103] exactly, so the removal arrived and nothing extra was
        // added.
        await("unsave pushed") { ada.savedBlogIds == listOf(103) }

        // The lab URL is built on StubSite.url, so the site check matches it by suffix.
        val lab = StubSite.url + "simulator/projectile-motion-simulator/"
        vm.trackLabModuleLaunch(lab)
        await("lab pushed") { ada.activeLabs.any { it.endsWith("/simulator/projectile-motion-simulator/") } }
        // One more idle lets the launched count catch up: 1 from the pull plus this launch makes
        // 2.
        ShadowLooper.idleMainLooper()
        assertEquals(2, vm.launchedLabModulesCount.value)
        vm.removeLabModule(lab)
        await("lab removal pushed") { ada.activeLabs.none { it.contains("projectile") } }
        // The removal also drops the lab locally, leaving only the one that was pulled.
        assertEquals(1, vm.launchedLabModules.value.size)

        vm.logout()
        assertFalse(vm.isLoggedIn.value)
        // Logout clears both synced lists, not just the session.
        assertTrue(vm.bookmarkedPosts.value.isEmpty() && vm.launchedLabModules.value.isEmpty())
    }

    @Test
    fun aBookmarkMadeRightAfterStartKeepsTheStoredOnesAndTheSyncAnswerItsIdentifier() {
        // This builds a minimal post with only an id and a title.
        fun post(id: Int) = WPPost(id = id, title = RenderedText("Post $id"))
        DefaultDataRepository(context).toggleBookmark(post(101))
        // The next start toggles before its background load would have read the stored list.
        val restarted = DefaultDataRepository(context)
        restarted.toggleBookmark(post(102))
        // The second repository toggles before its load, yet the result is [102, 101]: the new
        // bookmark comes first and the stored 101 is kept.
        assertEquals(listOf(102, 101), restarted.bookmarkedPosts.value.map { it.id })

        val answer = createResilientGson().fromJson("{\"public_id\":\"pf-7\"}", UserMetaSyncResponse::class.java)
        // A response carrying only public_id fills both userIdentifier and userId with it.
        assertEquals("pf-7" to "pf-7", answer.userIdentifier to answer.userId)
    }

    @Test
    fun registrationSignsInAndDuplicatesAreRefused() {
        // A username already on the site is refused with the site's message.
        val taken = runBlocking { vm.registerUser("ada", "other@example.com", "secret123") }
        assertEquals("Username already exists.", taken.exceptionOrNull()?.message)
        // The username is trimmed before use, while the password keeps its spaces.
        val created = runBlocking { vm.registerUser(" maxwell ", "maxwell@example.com", " light speed ") }
        assertEquals("maxwell", created.getOrNull()?.username)
        assertTrue(vm.isLoggedIn.value)
        assertEquals(" light speed ", StubSite.user("maxwell")?.password) // password sent as typed
        // The user-meta pull after registration ran with the new session.
        assertTrue(StubSite.requests.any { it.startsWith("GET /wp-json/physics-app/v1/user-meta") && "maxwell" in it })
        // A newly created account starts with no bookmarks.
        assertTrue(vm.bookmarkedPosts.value.isEmpty())
    }

    @Test
    fun reviewIsSubmittedAndTheListRefetched() {
        // No fetch is called here, so the view model loads the site's two reviews on its own when
        // it is created.
        await("reviews loaded") { vm.communityReviews.value.size == 2 }
        var outcome: Pair<Boolean, String>? = null
        // submitReview reports through a callback, so the result is captured in outcome and
        // awaited.
        vm.submitReview(4, "Clear derivations.") { ok, msg -> outcome = ok to msg }
        await("review result") { outcome != null }
        assertTrue(outcome!!.first)
        // The wait needs three entries and a first id without the rev_ prefix, so it passes only
        // once the list has been read back from the site.
        await("list refetched") { vm.communityReviews.value.size == 3 && !vm.communityReviews.value[0].id.startsWith("rev_") }
        val mine = vm.communityReviews.value[0]
        assertEquals("Clear derivations." to 4, mine.reviewComment to mine.rating)
        // The name is checked on the review stored on the site, matched by its comment.
        assertEquals("Physics Scholar", StubSite.reviews.first { it["review_comment"].asString == "Clear derivations." }["user_name"].asString)

        outcome = null
        // A zero rating is refused, and the callback reports false.
        vm.submitReview(0, "No stars") { ok, msg -> outcome = ok to msg }
        await("refused review") { outcome != null }
        assertFalse(outcome!!.first)
    }

    @Test
    fun updateCheckFollowsTheSiteVersion() {
        vm.fetchAppSettings()
        // The fetch runs asynchronously. The minimum version arriving shows the settings were
        // applied.
        await("settings read") { vm.appSettings.value.appVersionMin == "2.0.0" }
        assertFalse(vm.appUpdateInfo.value.isUpdateAvailable)
        StubSite.settings.addProperty("latest_app_version", "v2.1-beta")
        StubSite.settings.addProperty("app_update_force", "yes")
        vm.fetchAppSettings()
        // A prefixed beta string still counts as newer, and the string yes for the force flag
        // makes the update forced.
        await("update found") { vm.appUpdateInfo.value.isUpdateAvailable }
        assertEquals("v2.1-beta", vm.appUpdateInfo.value.latestVersion)
        assertTrue(vm.appUpdateInfo.value.isForced)
        // A missing trailing zero does not make a version newer: 2.0 compares equal to 2.0.0.
        assertFalse(vm.isVersionNewer("2.0", "2.0.0"))
    }

    @Test
    fun securityVaultRoundTripsAndRefusesAWrongKey() {
        val key = SecurityVault.generateKey()
        val sealed = SecurityVault.encrypt("F = m a", key)
        assertNotEquals(sealed, SecurityVault.encrypt("F = m a", key)) // fresh IV every time
        assertEquals("F = m a", SecurityVault.decrypt(sealed, key))
        // Decrypting with any other key returns null instead of throwing.
        assertNull(SecurityVault.decrypt(sealed, SecurityVault.generateKey()))
        assertNull(SecurityVault.decrypt(sealed)) // the device key is another key
        // The single-argument forms use the device key and round-trip.
        assertEquals("x", SecurityVault.decrypt(SecurityVault.encrypt("x")))
        val bytes = byteArrayOf(1, 2, 3)
        val payload = SecurityVault.encryptBytes(bytes, key)
        // The payload for three input bytes is 31 bytes long.
        assertEquals(12 + 3 + 16, payload.size)
        assertArrayEquals(bytes, SecurityVault.decryptBytes(payload, key))
        payload[payload.size - 1] = (payload.last() + 1).toByte()
        // Changing the last byte makes decryption return null, so an altered payload is rejected.
        assertNull(SecurityVault.decryptBytes(payload, key))
        // A zero-filled 27-byte buffer is also rejected.
        assertNull(SecurityVault.decryptBytes(ByteArray(27), key))
    }
}
