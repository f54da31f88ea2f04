/*
 * Renders a scrollable form for deleting the account on the named server. A radio group picks a
 * reason code from AccountDelete.reasons, one text field holds a note, and another takes the
 * confirmation word. All four values are kept in rememberSaveable state, so they survive
 * recreation. AccountDelete.ready decides whether the delete button is enabled, and busy disables
 * every control. Pressing delete clears the last error and passes reason, note and confirm text to
 * onDelete, along with a callback that stores any error message for display above the buttons.
 */
package org.fentetix.app.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.selection.selectableGroup
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardCapitalization
import androidx.compose.ui.unit.dp
import org.fentetix.app.data.AccountDelete

/** Self-service account deletion: pick a reason, optionally add a note, retype the phrase. */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun DeleteAccountScreen(
    serverName: String,
    busy: Boolean,
    onBack: () -> Unit,
    onDelete: (reason: String, note: String, confirm: String, onError: (String) -> Unit) -> Unit,
) {
    // Null means no reason has been chosen yet; ready receives that null, and the click handler
    // skips onDelete while it stays null.
    var reason by rememberSaveable { mutableStateOf<String?>(null) }
    var note by rememberSaveable { mutableStateOf("") }
    var confirm by rememberSaveable { mutableStateOf("") }
    // Set only by the onError callback handed to onDelete and cleared on each press, so a message
    // from a failed attempt stays on screen until the next try.
    var error by rememberSaveable { mutableStateOf<String?>(null) }
    // Recomputed on every recomposition from the current state; busy forces it to false, so the
    // delete button cannot start a second request while busy is true.
    val ready = AccountDelete.ready(reason, note, confirm) && !busy
    Scaffold(
        topBar = { TopAppBar(title = { Text("Delete your account") }, navigationIcon = {
            IconButton(onClick = onBack, enabled = !busy) {
                Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "Back")
            }
        }) },
    ) { padding ->
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(padding)
                .imePadding()
                .verticalScroll(rememberScrollState())
                .padding(horizontal = 20.dp, vertical = 12.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            Text(
                "Deleting your account on $serverName signs you out everywhere and frees your " +
                    "username and email. Your Person record and the records you created stay " +
                    "in the graph, without an account. This cannot be undone.",
            )
            Text("Why are you leaving?", style = MaterialTheme.typography.titleSmall, fontWeight = FontWeight.SemiBold)
            // selectableGroup, together with Role.RadioButton on each row, lets accessibility
            // services present the rows as one set of radio options.
            Column(Modifier.selectableGroup()) {
                AccountDelete.reasons.forEach { r ->
                    Row(
                        Modifier.fillMaxWidth()
                            .selectable(
                                selected = reason == r.code,
                                enabled = !busy,
                                role = Role.RadioButton,
                                onClick = { reason = r.code },
                            )
                            .padding(vertical = 4.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        // onClick is null so that taps are handled by the row's selectable
                        // modifier; tapping anywhere on the row, not only the circle, changes the
                        // choice.
                        RadioButton(selected = reason == r.code, onClick = null, enabled = !busy)
                        Text(r.label, Modifier.padding(start = 12.dp))
                    }
                }
            }
            // An edit that would exceed the limit is dropped whole rather than truncated, so
            // pasting an over-long text leaves the note as it was. The label's required or
            // optional wording only reflects whether the code is "other"; any actual requirement
            // is enforced by AccountDelete.ready.
            OutlinedTextField(
                value = note,
                // Free-text note is capped at 1000 characters.
                onValueChange = { if (it.length <= AccountDelete.NOTE_LIMIT) note = it },
                modifier = Modifier.fillMaxWidth(),
                enabled = !busy,
                label = { Text(if (reason == "other") "Details (required)" else "Details (optional)") },
                minLines = 2,
            )
            // The keyboard options only hint at capitals and no autocorrect; the text is stored
            // exactly as typed, and it is compared with CONFIRM_WORD only through ready and
            // onDelete.
            OutlinedTextField(
                value = confirm,
                onValueChange = { confirm = it },
                modifier = Modifier.fillMaxWidth(),
                enabled = !busy,
                singleLine = true,
                label = { Text("Type ${AccountDelete.CONFIRM_WORD} to confirm") },
                keyboardOptions = KeyboardOptions(
                    capitalization = KeyboardCapitalization.Characters,
                    autoCorrectEnabled = false,
                ),
            )
            error?.let { Text(it, color = MaterialTheme.colorScheme.error) }
            // The button is enabled only when ready is true, and reason?.let additionally ensures
            // onDelete is never called without a chosen reason.
            Button(
                onClick = {
                    error = null
                    reason?.let { onDelete(it, note, confirm) { msg -> error = msg } }
                },
                modifier = Modifier.fillMaxWidth(),
                enabled = ready,
                colors = ButtonDefaults.buttonColors(
                    containerColor = MaterialTheme.colorScheme.error,
                    contentColor = MaterialTheme.colorScheme.onError,
                ),
            ) { Text(if (busy) "Deleting…" else "Delete my account") }
            // Cancel calls the same onBack as the top-bar arrow, and both are disabled while busy,
            // so the user cannot leave mid-request.
            OutlinedButton(onClick = onBack, modifier = Modifier.fillMaxWidth(), enabled = !busy) { Text("Cancel") }
            // Leaves room at the bottom of the scrolling column so the last button is not flush
            // against the screen edge.
            Spacer(Modifier.height(24.dp))
        }
    }
}
