/*
 * Renders a modal dialog that lists the pending questions from a QuestionsController, so the user
 * can pick a choice or type an answer, then submit or remove each question. The dialog keeps each
 * question's draft answer and its free-text flag in remembered maps keyed by question id. The
 * controller supplies open, questions, busy, sent and error, and it handles answer, remove and
 * later. While busy is non-null every control is disabled.
 */
package org.fentetix.app.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import org.fentetix.app.data.Questions

/**
 * Shows the standing questions so each can be answered or removed.
 */
@Composable
fun QuestionsDialog(controller: QuestionsController) {
    // The early return comes before both remember calls, so closing the dialog forgets the drafts
    // and typing flags, and they start empty on the next open.
    if (!controller.open) return
    // A missing entry means nothing has been picked or typed yet, which keeps the submit button
    // hidden in choice mode.
    val answers = remember { mutableStateMapOf<String, String>() }
    // Questions the user chose to answer in free text instead of picking one of the choices.
    val typing = remember { mutableStateMapOf<String, Boolean>() }

    AlertDialog(
        onDismissRequest = controller::later,
        title = { Text("A few of your standing questions") },
        text = {
            Column(
                verticalArrangement = Arrangement.spacedBy(10.dp),
                modifier = Modifier.verticalScroll(rememberScrollState()),
            ) {
                Text(
                    "Only you can settle these. Answer what you like; the rest can wait.",
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
                for (item in controller.questions) {
                    // With choices such as yes and no, buttons show until "say differently" sets
                    // typing; a question with no choices always gets the text field.
                    val asChoices = item.choices.isNotEmpty() && typing[item.id] != true
                    Text(Questions.title(item, typing[item.id] == true), fontWeight = FontWeight.SemiBold)
                    if (asChoices) {
                        FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                            item.choices.forEach { choice ->
                                OutlinedButton(
                                    onClick = { answers[item.id] = choice },
                                    enabled = controller.busy == null,
                                ) { Text(choice) }
                            }
                            // Storing "" rather than leaving the entry absent makes the submit
                            // button appear at once, disabled until something non-blank is typed.
                            OutlinedButton(
                                onClick = { typing[item.id] = true; answers[item.id] = "" },
                                enabled = controller.busy == null,
                            ) { Text("say differently") }
                        }
                    } else {
                        OutlinedTextField(
                            value = answers[item.id] ?: "",
                            onValueChange = { v -> if (v.length <= 2000) answers[item.id] = v },
                            enabled = controller.busy == null,
                            placeholder = { Text("your answer") },
                            maxLines = 4,
                            modifier = Modifier.fillMaxWidth(),
                        )
                    }
                    Row(
                        horizontalArrangement = Arrangement.spacedBy(8.dp),
                    ) {
                        // A picked choice is sent with the same button as a typed answer.
                        if (!asChoices || answers[item.id] != null) {
                            Button(
                                onClick = { controller.answer(item, answers[item.id] ?: "") },
                                enabled = controller.busy == null && (answers[item.id] ?: "").isNotBlank(),
                            ) { Text(if (controller.busy == item.id) "Folding…" else "Fold this in") }
                        }
                        TextButton(
                            onClick = { controller.remove(item) },
                            enabled = controller.busy == null,
                        ) { Text("remove") }
                    }
                    HorizontalDivider()
                }
                // The sent and error messages show once, below the whole list, not under the
                // question they came from.
                controller.sent?.let {
                    Text(it, style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.primary)
                }
                controller.error?.let {
                    Text(it, style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.error)
                }
            }
        },
        confirmButton = {},
        dismissButton = { TextButton(onClick = controller::later) { Text("later") } },
    )
}
