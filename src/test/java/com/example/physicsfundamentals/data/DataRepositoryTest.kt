/*
 * Checks DefaultDataRepository's reads from StubSite and the order of its fallbacks when paths
 * fail. StubSite.failPaths makes requests matching the given fragments fail, and calling it with
 * no arguments restores them. Each test toggles failures between calls to walk down one chain: the
 * live endpoint, then an alternate endpoint, then the cached copy of the last good answer, then
 * built-in data. The repository is rebuilt before each test, while cached copies persist within a
 * test, which the fallback checks rely on.
 */
package com.example.physicsfundamentals.data

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.example.physicsfundamentals.data.model.InteractiveData
import com.example.physicsfundamentals.stubs.StubSite
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith

/** Job 15: site data and its fallbacks, through DefaultDataRepository against the stand-in site. */
@RunWith(AndroidJUnit4::class)
class DataRepositoryTest {

    private lateinit var repo: DefaultDataRepository

    @Before
    fun setUp() {
        StubSite.start()
        StubSite.reset()
        repo = DefaultDataRepository(ApplicationProvider.getApplicationContext<Context>())
    }

    @Test
    fun recentCategoryAndSearchPostsArePagedFromTheSite() = runBlocking {
        // Page 1 of 15 is full and page 2 holds the remaining four, with 101 first.
        assertEquals(15, repo.getRecentPosts(1, 15).size)
        assertEquals(101, repo.getRecentPosts(1, 15).first().id)
        assertEquals(4, repo.getRecentPosts(2, 15).size)
        // Category 3 holds posts 103 and 105, in that order.
        assertEquals(listOf(103, 105), repo.getPostsByCategory(3).map { it.id })
        assertEquals(listOf(103), repo.searchPosts("Ohm").map { it.id })
        // Fetched posts land in the cache that the reader opens first.
        assertTrue(repo.getCachedPost(103)!!.title.rendered.startsWith("Ohm"))
        assertEquals(listOf("Mechanics", "Electromagnetism"), repo.getCategories().take(2).map { it.name })
    }

    @Test
    fun featuredPostsFallBackToStickyThenCachedCopyThenRecent() = runBlocking {
        // With no cached copy yet, both failures fall through to the recent posts, the first five.
        StubSite.failPaths("featured-articles", "sticky=true")
        assertEquals(listOf(101, 102, 103, 104, 105), repo.getFeaturedArticles().map { it.id })
        StubSite.failPaths()
        // With the site working, featured-articles answers 101 and 102, and that answer is kept as
        // the cached copy.
        assertEquals(listOf(101, 102), repo.getFeaturedArticles().map { it.id })
        StubSite.failPaths("featured-articles", "sticky=true")
        // The copy kept from the last answer, not the recent posts.
        assertEquals(listOf(101, 102), repo.getFeaturedArticles().map { it.id })
        // Only the featured endpoint fails now, so the sticky posts 101 and 104 answer ahead of
        // the cached copy.
        StubSite.failPaths("featured-articles")
        assertEquals(listOf(101, 104), repo.getFeaturedArticles().map { it.id })
    }

    @Test
    fun pageBySlugFallsBackToTheBuiltInLegalText() = runBlocking {
        assertEquals("Privacy Policy", repo.getPageBySlug("privacy-policy")?.title?.rendered)
        // The site has no such page: terms get the built-in text, other slugs nothing.
        assertEquals(222, repo.getPageBySlug("terms-of-use")?.id)
        // An unknown slug with no built-in text returns null.
        assertNull(repo.getPageBySlug("no-such-page"))
        // Failing the pages path makes privacy-policy fall back to the built-in text, whose title
        // differs from the site's.
        StubSite.failPaths("/wp/v2/pages")
        val privacy = repo.getPageBySlug("privacy-policy")!!
        assertEquals("Privacy Policy & Content Usage", privacy.title.rendered)
        // One request before the failure, then the attempt and its retry before the fallback.
        assertEquals(3, StubSite.requests.count { it.contains("/wp/v2/pages?slug=privacy-policy") })
    }

    @Test
    fun appSettingsComeFromTheSiteThenTheCachedCopyThenDefaults() = runBlocking {
        // No settings have been fetched yet, so the defaults answer.
        StubSite.failPaths("app-settings")
        val defaults = repo.getAppSettings()
        assertEquals("What I cannot create, I do not understand.", defaults.quoteText)
        assertTrue(!defaults.lockGames && !defaults.lockSimulators)
        StubSite.failPaths()
        StubSite.settings.addProperty("lock_games", true)
        StubSite.settings.addProperty("latest_app_version", "2.1.0")
        // theme_colors is a nested object, and each colour in it is checked on its own.
        StubSite.settings.add("theme_colors", com.google.gson.JsonParser.parseString(
            """{"light":{"body_background":"#FFEEDD","card_background":"red"}}"""))
        val remote = repo.getAppSettings()
        assertTrue(remote.lockGames)
        assertEquals("2.1.0", remote.latestAppVersion)
        assertEquals("#FFEEDD", remote.themeColors.light.bodyBackground)
        assertEquals("#FFFFFF", remote.themeColors.light.cardBackground) // not a colour: default kept
        StubSite.failPaths("app-settings")
        // Failing again returns the cached copy of the last answer, equal as a whole.
        assertEquals(remote, repo.getAppSettings())
    }

    @Test
    fun quizComesFromRestThenFromTheLiveQuizPage() = runBlocking {
        assertEquals(listOf(1, 2), repo.getQuizCategories().map { it.id })
        // Question ids are compared as a set, so their order is not checked.
        assertEquals(setOf(1101, 1102, 1103), repo.getQuizQuestions(1, 11, 10).map { it.id }.toSet())
        StubSite.failPaths("v1/quiz")
        // With the REST quiz path failing, categories and questions are read from the live quiz
        // page instead.
        val live = repo.getQuizCategories()
        assertEquals(listOf("Mechanics", "Electricity & Magnetism"), live.map { it.name })
        assertEquals(listOf(11, 12), live[0].subcategories.map { it.id })
        assertEquals(5, live[0].totalQuestions)
        // limit caps the count: two of the subcategory's three questions.
        val questions = repo.getQuizQuestions(categoryId = 1, subcategoryId = 11, limit = 2)
        assertEquals(2, questions.size)
        val q1101 = repo.getQuizQuestions(1, 11, 10).first { it.id == 1101 }
        assertEquals(11, q1101.subcategoryId)
        assertEquals(1, q1101.correctOptionIndex) // right answer 2, read through pq_submit_answer
        assertTrue(q1101.explanation.isNotBlank())
        // By category only: every subcategory of it is started.
        assertEquals(setOf(1101, 1102, 1103, 1201, 1202), repo.getQuizQuestions(1, null, 10).map { it.id }.toSet())
        // The request log shows a POST to admin-ajax.php, made to read the answers.
        assertTrue(StubSite.requests.any { it.startsWith("POST /wp-admin/admin-ajax.php") })
        // A question whose answer cannot be read is left out rather than graded against option 1.
        StubSite.failPaths("v1/quiz", "pq_submit_answer")
        assertEquals(emptyList<Int>(), repo.getQuizQuestions(1, 11, 10).map { it.id })
    }

    @Test
    fun unifiedModulesFallBackToTheLabsCatalogThenTheBundledLists() = runBlocking {
        assertEquals(listOf("501", "502"), repo.getUnifiedModules()!!.simulators!!.map { it.id })
        // A failing modules path falls back to the labs catalog, which gives the same simulator
        // ids plus games and calculators.
        StubSite.failPaths("v1/modules")
        val labs = repo.getUnifiedModules()!!
        assertEquals(listOf("501", "502"), labs.simulators!!.map { it.id })
        assertEquals(listOf("511", "512"), labs.games!!.map { it.id })
        assertEquals("Oscillations", labs.games!![1].category)
        assertEquals(listOf("521", "522", "523"), labs.calculators!!.map { it.id })
        StubSite.failPaths("v1/modules", "labs-catalog")
        // With both paths failing, the simulators equal the bundled InteractiveData list.
        assertEquals(InteractiveData.simulators, repo.getUnifiedModules()!!.simulators)
    }

    @Test
    fun calculatorsPageIsParsedIntoCards() = runBlocking {
        // The live calculators page is parsed into cards with a title, an image, a category and a
        // launch URL.
        val cards = repo.fetchLiveCalculatorsFromWeb()
        assertEquals(listOf("Acceleration Calculator", "Circuit Current Calculator", "Heat Transfer Calculator"), cards.map { it.title })
        assertEquals(StubSite.url + "wp-content/uploads/lab-521.png", cards[0].imageUrl) // data-src wins over a data: src
        assertEquals(listOf("Mechanics", "Electromagnetism", "Thermodynamics"), cards.map { it.category })
        assertEquals(StubSite.url + "calculator/circuit-current-calculator/", cards[1].launchUrl)
        StubSite.failPaths("calculators/")
        // A failed page gives an empty list, not an exception and not bundled data.
        assertTrue(repo.fetchLiveCalculatorsFromWeb().isEmpty())
    }
}
