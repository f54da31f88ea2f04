/*
 * Shows a two-step email change screen. In the first step the user types a new address and
 * requests a code. In the second step they type that code to confirm the change. Which step is
 * shown depends only on whether the view model's pending address is null, and the busy flag
 * disables every control while a request runs. Typed text lives in local saveable state, while
 * status, errors and the current account email are read from the view model.
 */
package org.fentetix.app.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardCapitalization
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import org.fentetix.app.data.CodeSignIn
import org.fentetix.app.data.EmailChange

/**
 * Both the top bar's Back button and the bottom Cancel button call onBack. Each is disabled while
 * busy, so the screen can't be left mid-request.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun ChangeEmailScreen(vm: AppViewModel, onBack: () -> Unit) {
    // rememberSaveable keeps the typed address and code when the activity is recreated, such as on
    // rotation.
    var email by rememberSaveable { mutableStateOf("") }
    var code by rememberSaveable { mutableStateOf("") }
    // Both values are read on each recomposition; they drive the enabled flags, the button labels
    // and the choice of step.
    val busy = vm.emailBusy
    val pending = vm.emailPending

    Scaffold(
        topBar = {
            TopAppBar(
                navigationIcon = {
                    TextButton(onClick = onBack, enabled = !busy) { Text("Back") }
                },
                title = { Text("Change email") },
            )
        },
    ) { padding ->
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(padding)
                .imePadding()
                .verticalScroll(rememberScrollState())
                .padding(horizontal = 20.dp, vertical = 12.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
            horizontalAlignment = Alignment.Start,
        ) {
            Text("Current email", fontWeight = FontWeight.SemiBold, style = MaterialTheme.typography.titleSmall)
            // orEmpty turns null into an empty string, and ifBlank then swaps an empty or blank
            // value for the placeholder, so null or "  " both show the "No email" text.
            Text(vm.accountEmail.orEmpty().ifBlank { "No email on this account" })
            // A null verification state shows nothing, unlike true or false.
            when (vm.accountEmailVerified) {
                true -> Text("Verified", color = MaterialTheme.colorScheme.primary, style = MaterialTheme.typography.bodySmall)
                false -> Text(
                    "Not verified yet: enter the same address below to get a code for it.",
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.bodySmall,
                )
                null -> {}
            }
            // The message is outside the step branch, so it shows above whichever step is current
            // whenever it is non-null.
            vm.emailMessage?.let { Notice(it, false) }
            // A null pending address selects the entry step; otherwise the code step shows and
            // names the pending address.
            if (pending == null) {
                Text(
                    "We send a 6-digit code to the new address. Your email changes only after you enter that code; your old address gets a notice.",
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.bodySmall,
                )
                OutlinedTextField(
                    value = email,
                    onValueChange = { email = it.trim() },
                    modifier = Modifier.fillMaxWidth(),
                    enabled = !busy,
                    label = { Text("New email") },
                    keyboardOptions = KeyboardOptions(capitalization = KeyboardCapitalization.None, autoCorrectEnabled = false, keyboardType = KeyboardType.Email, imeAction = ImeAction.Done),
                    singleLine = true,
                )
                vm.emailError?.let { Text(it, color = MaterialTheme.colorScheme.error) }
                // The old code is cleared before a new request, so a code typed for an earlier
                // address isn't reused in the next code step.
                Button(
                    onClick = {
                        code = ""
                        vm.emailStart(email)
                    },
                    modifier = Modifier.fillMaxWidth(),
                    enabled = !busy && EmailChange.valid(email),
                ) { Text(if (busy) "Sending…" else "Send code") }
            } else {
                Text(
                    "Code sent to $pending",
                    fontWeight = FontWeight.SemiBold,
                    style = MaterialTheme.typography.titleSmall,
                )
                OutlinedTextField(
                    value = code,
                    onValueChange = { code = CodeSignIn.clean(it, CodeSignIn.Channel.EMAIL) },
                    modifier = Modifier.fillMaxWidth(),
                    enabled = !busy,
                    label = { Text("6-digit code") },
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.NumberPassword, imeAction = ImeAction.Done),
                    singleLine = true,
                    textStyle = MaterialTheme.typography.headlineSmall,
                )
                // The same emailError slot used in the entry step is shown here, so an error is
                // displayed in whichever step is active.
                vm.emailError?.let { Text(it, color = MaterialTheme.colorScheme.error) }
                Button(
                    onClick = { vm.emailVerify(code) },
                    modifier = Modifier.fillMaxWidth(),
                    enabled = !busy && CodeSignIn.ready(code, CodeSignIn.Channel.EMAIL),
                ) { Text(if (busy) "Verifying…" else "Verify and change") }
                OutlinedButton(
                    onClick = { code = ""; vm.emailCancel() },
                    modifier = Modifier.fillMaxWidth(),
                    enabled = !busy,
                ) { Text("Use a different email") }
            }
            // This Cancel sits outside the step branch, so it shows in both steps and leaves the
            // screen without cancelling the pending change.
            OutlinedButton(onClick = onBack, modifier = Modifier.fillMaxWidth(), enabled = !busy) {
                Text("Cancel")
            }
            Spacer(Modifier.height(24.dp))
        }
    }
}
