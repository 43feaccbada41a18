/*
 * Runs a multiple-choice quiz in three view states, switched by one remembered viewState: a setup
 * form that picks a category and an optional subcategory, an active pass through the fetched
 * questions, and a scored review list. startQuiz fetches questions through the view model in a
 * coroutine. beginQuiz then resets the answers and the index before it switches to ACTIVE_QUIZ,
 * and it is the only way into that state. Answers live in a state map keyed by question id, which
 * both option highlighting and the score count read. QuizTopicField draws both dropdowns, while
 * the internal badge, option and explanation composables draw the parts of a reviewed question.
 */
package com.example.physicsfundamentals.ui.quiz

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Cancel
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ExposedDropdownMenuAnchorType
import androidx.compose.material3.ExposedDropdownMenuBox
import androidx.compose.material3.ExposedDropdownMenuDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import com.example.physicsfundamentals.data.model.QuizCategory
import com.example.physicsfundamentals.data.model.QuizQuestion
import com.example.physicsfundamentals.data.model.QuizSubcategory
import com.example.physicsfundamentals.ui.SharedViewModel
import com.example.physicsfundamentals.ui.common.formatLatexMathSpan
import kotlinx.coroutines.launch

/**
 * Tints for right and wrong marks, shared by the review badge text and the option icons below.
 */
private val quizCorrectColor = Color(0xFF10B981)
private val quizWrongColor = Color(0xFFEF4444)
/**
 * Letters indexed by an option's zero-based position, while a stored answer is that position plus
 * one, so "A" pairs with answer 1.
 */
private val quizOptionLabels = listOf("A", "B", "C", "D")

/**
 * Explore's quiz tab: choose a topic (SETUP), answer one question at a time (ACTIVE_QUIZ), then
 * read the score with every solution (RESULTS_REVIEW). Answers are kept by question id as the
 * one-based option number, the form of QuizQuestion.rightAnswer.
 */
@Composable
fun QuizScreen(viewModel: SharedViewModel, modifier: Modifier = Modifier) {
    // Shared content lambdas for the fixed labels, icons and dialog texts are read from this
    // object and passed into content, title and icon slots.
    val singletons = ComposableSingletonsQuizScreen
    // Collecting the view model's flows as state makes the setup branch recompose when categories,
    // the loading flag or the error change.
    val categories by viewModel.quizCategories.collectAsState()
    val isCategoriesLoading by viewModel.isQuizCategoriesLoading.collectAsState()
    val categoriesError by viewModel.quizCategoriesError.collectAsState()
    val scope = rememberCoroutineScope()

    var viewState by remember { mutableStateOf(QuizViewState.SETUP) }
    // A null category is "All Topics (Combined)"; a null subcategory is the whole category.
    var selectedCategory by remember { mutableStateOf<QuizCategory?>(null) }
    var selectedSubcategory by remember { mutableStateOf<QuizSubcategory?>(null) }
    var questions by remember { mutableStateOf<List<QuizQuestion>>(emptyList()) }
    // Maps question id to the chosen option as a one-based number. A missing key means unanswered,
    // which scores as wrong because null never equals rightAnswer.
    val userAnswers = remember { mutableStateMapOf<Int, Int>() }
    // Stays within 0..questions.lastIndex while ACTIVE_QUIZ shows, because only beginQuiz sets it
    // and the Previous and Next buttons stop at the ends.
    var currentIndex by remember { mutableIntStateOf(0) }
    // Disables both start buttons while a fetch runs, so a second tap cannot launch an overlapping
    // fetch.
    var isStarting by remember { mutableStateOf(false) }
    var startError by remember { mutableStateOf<String?>(null) }
    var showExitDialog by remember { mutableStateOf(false) }

    // The Unit key runs the category load once when the screen enters composition, not on every
    // recomposition.
    LaunchedEffect(Unit) { viewModel.loadQuizCategories() }

    // All four writes land before ACTIVE_QUIZ composes, which indexes questions[currentIndex]
    // directly. Both callers pass a non-empty list, so index 0 always exists. A retake passes the
    // same list, and its old answers are wiped here.
    fun beginQuiz(fetched: List<QuizQuestion>) {
        questions = fetched
        userAnswers.clear()
        currentIndex = 0
        viewState = QuizViewState.ACTIVE_QUIZ
    }

    // Reads the selection when called, so the ids sent are whatever is chosen at that moment. A
    // null category id means all topics, and a null subcategory id means the whole category.
    fun startQuiz() {
        // The coroutine runs in the composition's scope, so it is cancelled if the screen leaves
        // composition before the fetch returns.
        scope.launch {
            isStarting = true
            startError = null
            // Any exception from the fetch becomes an empty list, so a failure and a topic with no
            // questions both end in the same startError message.
            val fetched = try {
                viewModel.fetchQuestionsForQuiz(selectedCategory?.id, selectedSubcategory?.id)
            } catch (e: Exception) {
                emptyList()
            }
            // The flag is cleared before branching, so the buttons are enabled again whether the
            // quiz starts or the error shows.
            isStarting = false
            if (fetched.isEmpty()) {
                startError = "No questions could be loaded for this topic."
            } else {
                beginQuiz(fetched)
            }
        }
    }

    // Only during an active quiz does back open the confirm dialog instead of leaving. In setup
    // and results, back passes to whatever handler sits below.
    BackHandler(enabled = viewState == QuizViewState.ACTIVE_QUIZ) { showExitDialog = true }

    when (viewState) {
        QuizViewState.SETUP -> Column(
            modifier = modifier
                .fillMaxSize()
                .verticalScroll(rememberScrollState())
                .padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(16.dp)
        ) {
            Card(
                modifier = Modifier.fillMaxWidth(),
                shape = RoundedCornerShape(20.dp),
                colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surfaceVariant),
                content = singletons.heroContent
            )
            // Branches are checked in order, so a start failure hides the form even after
            // categories loaded. The loading row comes next, then the category error, then the
            // form.
            when {
                startError != null -> Column(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalAlignment = Alignment.CenterHorizontally,
                    verticalArrangement = Arrangement.spacedBy(12.dp)
                ) {
                    Text(startError.orEmpty(), color = MaterialTheme.colorScheme.error, textAlign = TextAlign.Center)
                    Row(horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                        // Clearing startError drops the when to its later branches, which shows
                        // the form again with the same selection kept.
                        OutlinedButton(onClick = { startError = null }, content = singletons.backLabel)
                        // Retrying reuses the current category and subcategory, because startQuiz
                        // reads them at call time.
                        Button(onClick = { startQuiz() }, enabled = !isStarting, content = singletons.retryStartLabel)
                    }
                }
                isCategoriesLoading -> Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.spacedBy(12.dp, Alignment.CenterHorizontally),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    CircularProgressIndicator(Modifier.size(24.dp))
                    Text("Loading quiz topics...", color = MaterialTheme.colorScheme.onSurfaceVariant)
                }
                categoriesError != null -> Column(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalAlignment = Alignment.CenterHorizontally,
                    verticalArrangement = Arrangement.spacedBy(12.dp)
                ) {
                    Text(categoriesError.orEmpty(), color = MaterialTheme.colorScheme.error, textAlign = TextAlign.Center)
                    // Unlike the initial load, this call sets forceRefresh on the view model's
                    // loader.
                    Button(
                        onClick = { viewModel.loadQuizCategories(forceRefresh = true) },
                        content = singletons.retryCategoriesLabel
                    )
                }
                else -> {
                    // The topic field always shows, with "All Topics (Combined)" standing for the
                    // null category.
                    QuizTopicField(
                        label = "Topic",
                        value = selectedCategory?.name ?: "All Topics (Combined)",
                        leadingIcon = singletons.topicIcon
                    ) { close ->
                        DropdownMenuItem(
                            text = singletons.allTopicsText,
                            leadingIcon = singletons.allTopicsIcon,
                            onClick = {
                                selectedCategory = null
                                selectedSubcategory = null
                                close()
                            }
                        )
                        // Choosing any category clears the subcategory. The stored one was picked
                        // from the previous category's list and would otherwise be sent with the
                        // new category's id.
                        categories.forEach { category ->
                            DropdownMenuItem(
                                text = { Text(category.name) },
                                leadingIcon = singletons.topicItemIcon,
                                onClick = {
                                    selectedCategory = category
                                    selectedSubcategory = null
                                    close()
                                }
                            )
                        }
                    }
                    // With "All Topics" the category is null, orEmpty yields an empty list, and
                    // the subtopic field is hidden. The same happens for a category without
                    // subcategories.
                    val subcategories = selectedCategory?.subcategories.orEmpty()
                    if (subcategories.isNotEmpty()) {
                        QuizTopicField(
                            label = "Subtopic",
                            value = selectedSubcategory?.name ?: "All Subtopics",
                            leadingIcon = singletons.subtopicIcon
                        ) { close ->
                            DropdownMenuItem(
                                text = { Text("All Subtopics") },
                                onClick = {
                                    selectedSubcategory = null
                                    close()
                                }
                            )
                            subcategories.forEach { subcategory ->
                                DropdownMenuItem(
                                    text = { Text(subcategory.name) },
                                    leadingIcon = singletons.topicItemIcon,
                                    onClick = {
                                        selectedSubcategory = subcategory
                                        close()
                                    }
                                )
                            }
                        }
                    }
                    Button(
                        onClick = { startQuiz() },
                        enabled = !isStarting,
                        modifier = Modifier.fillMaxWidth(),
                        shape = RoundedCornerShape(14.dp),
                        content = singletons.startQuizLabel
                    )
                    // The bar shows only while startQuiz is waiting on the fetch.
                    if (isStarting) {
                        LinearProgressIndicator(Modifier.fillMaxWidth())
                    }
                }
            }
        }

        QuizViewState.ACTIVE_QUIZ -> {
            // This index is always valid, since beginQuiz only runs with a non-empty list and
            // navigation is bounded at both ends.
            val question = questions[currentIndex]
            Column(
                modifier = modifier
                    .fillMaxSize()
                    .verticalScroll(rememberScrollState())
                    .padding(16.dp),
                verticalArrangement = Arrangement.spacedBy(12.dp)
            ) {
                Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                    Text(
                        text = "Question ${currentIndex + 1} of ${questions.size}",
                        modifier = Modifier.weight(1f),
                        style = MaterialTheme.typography.titleSmall.copy(fontWeight = FontWeight.Bold),
                        color = MaterialTheme.colorScheme.primary
                    )
                    IconButton(onClick = { showExitDialog = true }, content = singletons.closeQuizIcon)
                }
                // Counts the current question as reached, so question 3 of 10 fills 0.3 of the bar
                // and the last question fills it completely.
                LinearProgressIndicator(
                    progress = { (currentIndex + 1f) / questions.size },
                    modifier = Modifier.fillMaxWidth()
                )
                Text(
                    text = formatLatexMathSpan(question.questionText, true),
                    style = MaterialTheme.typography.titleMedium.copy(fontWeight = FontWeight.SemiBold),
                    color = MaterialTheme.colorScheme.onBackground
                )
                // optionIndex is zero-based and picks the letter label, while the stored answer is
                // optionIndex + 1 to match rightAnswer.
                question.options.forEachIndexed { optionIndex, optionText ->
                    // Two-option questions leave the last options blank.
                    if (optionText.isBlank()) return@forEachIndexed
                    val isSelected = userAnswers[question.id] == optionIndex + 1
                    // Tapping an option overwrites any earlier choice, so each question id holds
                    // at most one answer. Questions sharing an id would share that answer.
                    Surface(
                        modifier = Modifier
                            .fillMaxWidth()
                            .clickable { userAnswers[question.id] = optionIndex + 1 },
                        shape = RoundedCornerShape(12.dp),
                        color = if (isSelected) MaterialTheme.colorScheme.primaryContainer else MaterialTheme.colorScheme.surfaceVariant,
                        border = if (isSelected) BorderStroke(1.5.dp, MaterialTheme.colorScheme.primary) else null
                    ) {
                        Row(Modifier.padding(14.dp), horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                            Text(quizOptionLabels[optionIndex], fontWeight = FontWeight.Bold, color = MaterialTheme.colorScheme.primary)
                            Text(formatLatexMathSpan(optionText, true), color = MaterialTheme.colorScheme.onSurface)
                        }
                    }
                }
                Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween) {
                    // Disabled on the first question, so currentIndex never goes below zero.
                    OutlinedButton(
                        onClick = { currentIndex-- },
                        enabled = currentIndex > 0,
                        content = singletons.previousLabel
                    )
                    // On the last question, the button finishes the quiz instead of incrementing,
                    // so the index never passes lastIndex. Unanswered questions do not block
                    // finishing.
                    val isLast = currentIndex == questions.lastIndex
                    Button(onClick = {
                        if (isLast) viewState = QuizViewState.RESULTS_REVIEW else currentIndex++
                    }) {
                        Text(if (isLast) "Finish Quiz" else "Next", fontWeight = FontWeight.SemiBold)
                    }
                }
            }
        }

        QuizViewState.RESULTS_REVIEW -> {
            // Counts the questions whose stored answer equals rightAnswer. For example, 10
            // questions with 7 matching, 2 wrong and 1 skipped give "Score: 7 / 10".
            val score = questions.count { userAnswers[it.id] == it.rightAnswer }
            // Built once per recomposition from the current questions and answers, then invoked
            // for each list index below.
            val resultContent = QuizResultItemContent(questions, userAnswers)
            LazyColumn(
                modifier = modifier.fillMaxSize(),
                contentPadding = PaddingValues(16.dp),
                verticalArrangement = Arrangement.spacedBy(12.dp)
            ) {
                item {
                    Card(
                        modifier = Modifier.fillMaxWidth(),
                        shape = RoundedCornerShape(20.dp),
                        colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surfaceVariant)
                    ) {
                        Box(Modifier.fillMaxWidth()) {
                            // Closing returns to setup with the topic selection kept. The old
                            // questions and answers stay in state until beginQuiz replaces them.
                            IconButton(
                                onClick = { viewState = QuizViewState.SETUP },
                                modifier = Modifier.align(Alignment.TopEnd),
                                content = singletons.closeResultsIcon
                            )
                            Column(
                                modifier = Modifier.fillMaxWidth().padding(20.dp),
                                horizontalAlignment = Alignment.CenterHorizontally,
                                verticalArrangement = Arrangement.spacedBy(8.dp)
                            ) {
                                Text("Quiz Complete", style = MaterialTheme.typography.titleLarge.copy(fontWeight = FontWeight.Bold))
                                Text(
                                    text = "Score: $score / ${questions.size}",
                                    style = MaterialTheme.typography.headlineSmall.copy(fontWeight = FontWeight.Bold),
                                    color = MaterialTheme.colorScheme.primary
                                )
                                Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                                    // A retake reuses the same questions without another fetch.
                                    // beginQuiz clears the answers and resets the index to the
                                    // first question.
                                    Button(onClick = { beginQuiz(questions) }, content = singletons.retakeQuizLabel)
                                    OutlinedButton(
                                        onClick = { viewState = QuizViewState.SETUP },
                                        content = singletons.quizSetupLabel
                                    )
                                }
                            }
                        }
                    }
                }
                item(content = singletons.solutionsHeading)
                // The key lambda casts each item to QuizQuestion and returns its id. LazyColumn
                // requires unique keys, so this relies on distinct question ids.
                items(
                    count = questions.size,
                    key = QuizResultItemKey({ _, item -> (item as QuizQuestion).id }, questions),
                    contentType = QuizResultItemContentType(questions)
                ) { index ->
                    resultContent.invoke(this, index)
                }
            }
        }
    }

    // The dialog is composed after the when, so it overlays whichever state is showing. The close
    // icon and the back handler both open it.
    if (showExitDialog) {
        AlertDialog(
            onDismissRequest = { showExitDialog = false },
            title = singletons.exitDialogTitle,
            text = singletons.exitDialogText,
            confirmButton = {
                TextButton(
                    onClick = {
                        showExitDialog = false
                        userAnswers.clear()
                        viewState = QuizViewState.SETUP
                    },
                    content = singletons.exitLabel
                )
            },
            dismissButton = {
                TextButton(onClick = { showExitDialog = false }, content = singletons.stayLabel)
            }
        )
    }
}

/** A read-only field that opens a menu of topics; the menu items get a close callback. */
@Composable
private fun QuizTopicField(
    label: String,
    value: String,
    leadingIcon: @Composable () -> Unit,
    menuItems: @Composable (close: () -> Unit) -> Unit
) {
    // Each field keeps its own expanded flag, so the topic and subtopic menus open and close
    // independently.
    var expanded by remember { mutableStateOf(false) }
    ExposedDropdownMenuBox(expanded = expanded, onExpandedChange = { expanded = it }) {
        // The value comes only from the caller, so the change callback does nothing and readOnly
        // blocks typing. The field serves only as the menu's anchor.
        OutlinedTextField(
            value = value,
            onValueChange = {},
            readOnly = true,
            label = { Text(label) },
            leadingIcon = leadingIcon,
            trailingIcon = { ExposedDropdownMenuDefaults.TrailingIcon(expanded = expanded) },
            modifier = Modifier
                .fillMaxWidth()
                .menuAnchor(ExposedDropdownMenuAnchorType.PrimaryNotEditable)
        )
        ExposedDropdownMenu(expanded = expanded, onDismissRequest = { expanded = false }) {
            // Each menu item receives this lambda as close and calls it after updating the
            // selection, which collapses the menu.
            menuItems { expanded = false }
        }
    }
}

/** The result badge of one reviewed question; a null selection means it was left unanswered. */
@Composable
internal fun quizBadgeContent(isCorrect: Boolean, userSelection: Int?) {
    // Correctness is checked first, so "Not Answered" appears only for a wrong result with no
    // selection, and any other wrong result reads "Incorrect".
    Text(
        text = when {
            isCorrect -> "Correct"
            userSelection == null -> "Not Answered"
            else -> "Incorrect"
        },
        modifier = Modifier.padding(horizontal = 8.dp, vertical = 4.dp),
        color = if (isCorrect) quizCorrectColor else quizWrongColor,
        style = MaterialTheme.typography.labelSmall.copy(fontWeight = FontWeight.Bold)
    )
}

/**
 * One option row of a reviewed question: the right option carries a check, a wrongly chosen one
 * a cross.
 */
@Composable
internal fun quizOptionContent(
    optionLabels: List<String>,
    index: Int,
    isCorrect: Boolean,
    isSelected: Boolean,
    optionText: String
) {
    Row(
        modifier = Modifier.padding(horizontal = 12.dp, vertical = 10.dp),
        horizontalArrangement = Arrangement.spacedBy(10.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // index is the option's zero-based position, matching the letter order used while
        // answering.
        Text(optionLabels[index], fontWeight = FontWeight.Bold, color = MaterialTheme.colorScheme.primary)
        Text(
            text = formatLatexMathSpan(optionText, true),
            modifier = Modifier.weight(1f),
            style = MaterialTheme.typography.bodyMedium,
            color = MaterialTheme.colorScheme.onSurface
        )
        // isCorrect is tested first, so a correctly chosen option shows only the check. Options
        // that are neither right nor chosen get no icon.
        when {
            isCorrect -> Icon(Icons.Default.CheckCircle, "Correct answer", Modifier.size(18.dp), tint = quizCorrectColor)
            isSelected -> Icon(Icons.Default.Cancel, "Your answer", Modifier.size(18.dp), tint = quizWrongColor)
        }
    }
}

/** The explanation panel under a reviewed question. */
@Composable
internal fun quizExplanationContent(question: QuizQuestion) {
    // The explanation goes through formatLatexMathSpan with the same flag as question and option
    // text, so math renders the same way throughout.
    Column(Modifier.padding(12.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
        Text(
            "Explanation",
            style = MaterialTheme.typography.labelMedium.copy(fontWeight = FontWeight.Bold),
            color = MaterialTheme.colorScheme.primary
        )
        Text(
            text = formatLatexMathSpan(question.explanation, true),
            style = MaterialTheme.typography.bodySmall,
            color = MaterialTheme.colorScheme.onSurface
        )
    }
}
