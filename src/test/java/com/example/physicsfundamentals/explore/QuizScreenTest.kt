/*
 * Walks Explore's Quizzes tab through ExploreApp: picking a topic and subtopic, answering, moving
 * between questions, finishing, reading results, retaking and leaving. Each test resets StubSite
 * and launches from scratch. failPaths makes the quiz loads fail, so the setup form and the
 * question screen each show their own Retry, and clearing it lets the retry succeed. Text waits
 * match by substring, so a partial label such as 'Question 1 of' matches whatever total the loaded
 * quiz has.
 */
package com.example.physicsfundamentals.explore

import androidx.compose.ui.test.hasScrollToIndexAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.example.physicsfundamentals.stubs.StubSite
import org.junit.After
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.annotation.Config

/** Job 6 (quiz: topic, answers, back and forth, exit, results, retake) from Explore's Quizzes tab. */
// A tall screen keeps the setup form and a whole question in view.
@Config(qualifiers = "h1000dp")
@RunWith(AndroidJUnit4::class)
class QuizScreenTest {

    @get:Rule
    val compose = createEmptyComposeRule()
    private val app = ExploreApp(compose)

    @Before
    fun site() {
        StubSite.start()
        StubSite.reset()
    }

    @After
    fun close() {
        app.close()
    }

    private fun showQuizTab() {
        app.launchToExplore()
        app.exploreTab("Quizzes")
    }

    /**
     * Substring waits let callers name part of a label, such as a question counter without its
     * total.
     */
    private fun waitFor(text: String) = app.waitFor(text, substring = true)

    /**
     * onNodeWithText matches exact text and needs exactly one match, so each text clicked must
     * appear once on screen.
     */
    private fun click(text: String) = compose.onNodeWithText(text).performClick()

    /**
     * The results list is found as the node offering scroll-to-index, so it must be the only such
     * node.
     */
    private fun results() = compose.onNode(hasScrollToIndexAction())

    @Test
    fun quizAnsweredOneRightOneWrongShowsBothInResultsThenRetakes() {
        showQuizTab()
        waitFor("Start Quiz")
        // Clicking the current choice opens the topic list, which is awaited before Mechanics is
        // picked; the subtopic is chosen the same way.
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
        // By the note above, 'mass' is a wrong answer to question 2, so the score should end at 1
        // of 2.
        click("mass")
        // Previous keeps the answers given.
        click("Previous")
        compose.onNodeWithText("Question 1 of 2").assertExists()
        // Back on question 2, Finish Quiz ends the quiz.
        click("Next")
        click("Finish Quiz")

        // 'second law' right and 'mass' wrong gives 1 of 2. Exact matching keeps 'Correct' from
        // also matching 'Incorrect'.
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
        // No answer is chosen this time, so both questions count as wrong and the score is 0 of 2.
        click("Next")
        click("Finish Quiz")
        compose.onNodeWithText("Score: 0 / 2").assertExists()
        results().performScrollToNode(hasText("Not Answered"))

        // Quiz Setup leaves the results and returns to the setup form.
        click("Quiz Setup")
        waitFor("Start Quiz")
    }

    @Test
    fun loadFailuresOfferRetryAndTheExitDialogStaysOrLeaves() {
        // Neither the REST quiz endpoints nor the live quiz page answer.
        StubSite.failPaths("quiz")
        showQuizTab()
        // While the topics fail to load, the Start button is absent and Retry is offered instead.
        compose.onNodeWithText("Start Quiz").assertDoesNotExist()
        waitFor("Retry")
        StubSite.failPaths()
        click("Retry")
        waitFor("Start Quiz")

        StubSite.failPaths("quiz")
        // Setup has loaded, but with the quiz paths failing again the questions cannot load, so
        // the question screen shows its own Retry.
        click("Start Quiz")
        waitFor("No questions could be loaded")
        StubSite.failPaths()
        click("Retry")
        waitFor("Question 1 of")

        compose.onNodeWithContentDescription("Close Quiz").performClick()
        // Stay closes the exit dialog and keeps the quiz on its current question.
        click("Stay")
        compose.onNodeWithText("Question 1 of", substring = true).assertExists()
        compose.onNodeWithContentDescription("Close Quiz").performClick()
        // Exit returns to setup, and the question counter is gone.
        click("Exit")
        waitFor("Start Quiz")
        compose.onNodeWithText("Question 1 of", substring = true).assertDoesNotExist()
    }
}
