package com.example.physicsfundamentals.explore

import android.content.Context
import androidx.compose.ui.test.hasScrollToIndexAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isSelectable
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.example.physicsfundamentals.data.DefaultDataRepository
import com.example.physicsfundamentals.data.auth.AuthManager
import com.example.physicsfundamentals.stubs.StubSite
import com.example.physicsfundamentals.theme.PhysicsFundamentalsTheme
import com.example.physicsfundamentals.ui.SharedViewModel
import com.example.physicsfundamentals.ui.main.MainScreen
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith

/** Job 6 (quiz: topic, answers, back and forth, exit, results, retake) from Explore's Quizzes tab. */
@RunWith(AndroidJUnit4::class)
class QuizScreenTest {

    @get:Rule
    val compose = createComposeRule()

    @Before
    fun site() {
        StubSite.start()
        StubSite.reset()
    }

    private fun showQuizTab() {
        val context = ApplicationProvider.getApplicationContext<Context>()
        val vm = SharedViewModel(DefaultDataRepository(context), AuthManager(context))
        compose.setContent {
            PhysicsFundamentalsTheme { MainScreen(viewModel = vm, onPostClick = {}, onInteractiveClick = { _, _ -> }) }
        }
        compose.onNode(isSelectable() and hasText("Explore")).performClick()
        compose.onNode(isSelectable() and hasText("Quizzes")).performClick()
    }

    private fun waitFor(text: String) =
        compose.waitUntil(15_000) { compose.onAllNodes(hasText(text, substring = true)).fetchSemanticsNodes().isNotEmpty() }

    private fun click(text: String) = compose.onNodeWithText(text).performClick()

    private fun results() = compose.onNode(hasScrollToIndexAction())

    @Test
    fun quizAnsweredOneRightOneWrongShowsBothInResultsThenRetakes() {
        showQuizTab()
        waitFor("Start Quiz")
        click("All Topics (Combined)")
        waitFor("Mechanics")
        click("Mechanics")
        click("All Subtopics")
        waitFor("Newton's Laws")
        click("Newton's Laws")
        click("Start Quiz")

        // 1201: right answer 2 ("second law"); 1202: right answer 1 ("reaction").
        waitFor("Question 1 of 2")
        click("second law")
        click("Next")
        compose.onNodeWithText("Question 2 of 2").assertExists()
        click("mass")
        // Previous keeps the answers given.
        click("Previous")
        compose.onNodeWithText("Question 1 of 2").assertExists()
        click("Next")
        click("Finish Quiz")

        compose.onNodeWithText("Score: 1 / 2").assertExists()
        results().performScrollToNode(hasText("The second law links net force and acceleration."))
        compose.onNodeWithText("Correct").assertExists()
        results().performScrollToNode(hasText("Newton's third law."))
        compose.onNodeWithText("Incorrect").assertExists()
        compose.onNodeWithContentDescription("Your answer").assertExists()

        // A retake asks the same questions with no answers kept: unanswered count as wrong.
        results().performScrollToNode(hasText("Retake Quiz"))
        click("Retake Quiz")
        compose.onNodeWithText("Question 1 of 2").assertExists()
        click("Next")
        click("Finish Quiz")
        compose.onNodeWithText("Score: 0 / 2").assertExists()
        results().performScrollToNode(hasText("Not Answered"))

        click("Quiz Setup")
        waitFor("Start Quiz")
    }

    @Test
    fun loadFailuresOfferRetryAndTheExitDialogStaysOrLeaves() {
        // Neither the REST quiz endpoints nor the live quiz page answer.
        StubSite.failPaths("quiz")
        showQuizTab()
        compose.onNodeWithText("Start Quiz").assertDoesNotExist()
        waitFor("Retry")
        StubSite.failPaths()
        click("Retry")
        waitFor("Start Quiz")

        StubSite.failPaths("quiz")
        click("Start Quiz")
        waitFor("No questions could be loaded")
        StubSite.failPaths()
        click("Retry")
        waitFor("Question 1 of")

        compose.onNodeWithContentDescription("Close Quiz").performClick()
        click("Stay")
        compose.onNodeWithText("Question 1 of", substring = true).assertExists()
        compose.onNodeWithContentDescription("Close Quiz").performClick()
        click("Exit")
        waitFor("Start Quiz")
        compose.onNodeWithText("Question 1 of", substring = true).assertDoesNotExist()
    }
}
