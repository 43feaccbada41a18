/*
 * Renders one review card for a quiz question in a lazy list, using the position to pick the
 * question and the question id to look up the user's chosen option. The card's border and badge
 * reflect whether that choice matches the right answer. Each option is then highlighted, and the
 * explanation is shown when present. Option numbers in both the answers map and rightAnswer are
 * 1-based, while list positions are 0-based.
 */
package com.example.physicsfundamentals.ui.quiz

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import com.example.physicsfundamentals.data.model.QuizQuestion
import com.example.physicsfundamentals.ui.common.formatLatexMathSpan

/**
 * Lazy-list content renderer for quiz answer review.
 *
 * It resolves the user's selection per question id and shows the question,
 * its options with the right and chosen answers marked, and the explanation.
 */
class QuizResultItemContent(
    private val items: List<QuizQuestion>,
    private val userAnswers: Map<Int, Int>,
) {
    @Composable
    fun invoke(scope: LazyItemScope, index: Int) {
        // The index must be within items, or list indexing throws.
        val question = items[index]
        // An unanswered question has no map entry, so userSelection is null here.
        val userSelection = userAnswers[question.id]
        // This one flag drives the card border, the badge background and the wrong-choice
        // highlight below.
        val isCorrect = userSelection == question.rightAnswer

        // The border is drawn with the same 16dp shape as the card so the stroke follows its
        // rounded corners.
        Card(
            modifier = Modifier
                .fillMaxWidth()
                .border(
                    1.dp,
                    (if (isCorrect) Color(0xFF10B981) else Color(0xFFEF4444)).copy(alpha = 0.3f),
                    RoundedCornerShape(16.dp),
                ),
            shape = RoundedCornerShape(16.dp),
            colors = CardDefaults.cardColors(
                containerColor = MaterialTheme.colorScheme.surfaceVariant.copy(alpha = 0.5f),
            ),
        ) {
            Column(
                modifier = Modifier.padding(16.dp),
                verticalArrangement = Arrangement.spacedBy(10.dp),
            ) {
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.SpaceBetween,
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // The label is 1-based, so the item at index 0 is shown as Question 1.
                    Text(
                        text = "Question ${index + 1}",
                        style = MaterialTheme.typography.labelMedium.copy(fontWeight = FontWeight.Bold),
                        color = MaterialTheme.colorScheme.primary,
                    )
                    Surface(
                        shape = RoundedCornerShape(8.dp),
                        color = if (isCorrect) Color(0xFF10B981).copy(alpha = 0.15f) else Color(0xFFEF4444).copy(alpha = 0.15f),
                    ) {
                        // The nullable selection is passed through so the badge can tell an
                        // unanswered question apart from a wrong answer.
                        quizBadgeContent(isCorrect, userSelection)
                    }
                }

                Text(
                    text = formatLatexMathSpan(question.questionText, true),
                    style = MaterialTheme.typography.bodyMedium.copy(fontWeight = FontWeight.SemiBold),
                    color = MaterialTheme.colorScheme.onBackground,
                )

                question.options.forEachIndexed { optionIndex, _ ->
                    val optionNumber = optionIndex + 1
                    // The 0-based position is shifted to match the 1-based rightAnswer, so the
                    // option at index 1 matches a rightAnswer of 2.
                    val isCorrectOption = optionNumber == question.rightAnswer
                    val isSelectedOption = userSelection == optionNumber

                    // The correct option is tested first, so it keeps its highlight even when it
                    // is also the selected option.
                    val optionContainerColor = when {
                        isCorrectOption -> Color(0xFF10B981).copy(alpha = 0.12f)
                        // This applies only to a wrong answer; when the answer is right, the
                        // selected option already matched the branch above.
                        isSelectedOption && !isCorrect -> Color(0xFFEF4444).copy(alpha = 0.12f)
                        else -> Color.Transparent
                    }

                    val optionBorderColor = when {
                        isCorrectOption -> Color(0xFF10B981).copy(alpha = 0.5f)
                        isSelectedOption && !isCorrect -> Color(0xFFEF4444).copy(alpha = 0.5f)
                        else -> Color.Transparent
                    }

                    // A transparent border colour marks a neutral option, and it gets no stroke at
                    // all.
                    Surface(
                        modifier = Modifier.fillMaxWidth(),
                        shape = RoundedCornerShape(10.dp),
                        color = optionContainerColor,
                        border = if (optionBorderColor != Color.Transparent) BorderStroke(1.dp, optionBorderColor) else null,
                    ) {
                        // The label list is indexed by the 0-based optionIndex.
                        quizOptionContent(
                            optionLabels = listOf("A", "B", "C", "D"),
                            index = optionIndex,
                            isCorrect = isCorrectOption,
                            isSelected = isSelectedOption,
                            optionText = question.options[optionIndex],
                        )
                    }
                }

                // A blank explanation skips the whole panel rather than showing an empty box.
                if (question.explanation.isNotBlank()) {
                    Surface(
                        modifier = Modifier.fillMaxWidth(),
                        shape = RoundedCornerShape(12.dp),
                        color = MaterialTheme.colorScheme.primaryContainer.copy(alpha = 0.35f),
                        border = BorderStroke(1.dp, MaterialTheme.colorScheme.primary.copy(alpha = 0.25f)),
                    ) {
                        quizExplanationContent(question)
                    }
                }
            }
        }
    }
}
