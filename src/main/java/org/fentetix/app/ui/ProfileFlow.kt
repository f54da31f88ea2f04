/*
 * Draws every screen shown before sign-in finishes, driven by the state of one AppViewModel.
 * ProfileFlow picks a screen from vm.screen, and each screen reads what it needs from the view
 * model (busy, info, error, captcha, target, pending server, code request) and calls its methods
 * on taps; none of them calls the server directly. Typed form values live in rememberSaveable
 * state local to each screen, while vm.busy turns off every input and button while a request runs.
 * Most screens share FlowScaffold for their layout, and the update dialog is composed over
 * whichever screen is current.
 */
package org.fentetix.app.ui

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.FilterChip
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardCapitalization
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import org.fentetix.app.data.CodeSignIn
import org.fentetix.app.data.DateOfBirth
import org.fentetix.app.data.Links
import org.fentetix.app.data.NetworkEntry
import org.fentetix.app.data.Networks
import org.fentetix.app.data.PasswordReset
import org.fentetix.app.data.Profile
import org.fentetix.app.data.Questions
import org.fentetix.app.data.SignUpMobile
import java.time.LocalDate

/**
 * Every screen before the signed-in shell: loading, the network list, stored profiles, adding a server
 * by address, confirming a server, signing in (password, code, reset, Google) and registration, plus the
 * update prompt over all of them.
 */
@Composable
fun ProfileFlow(vm: AppViewModel) {
    // The when is a statement over vm.screen, so a new Screen value needs its own branch here;
    // Main draws nothing in this flow.
    when (vm.screen) {
        Screen.Loading -> LoadingScreen()
        Screen.Welcome -> WelcomeScreen(vm)
        Screen.Profiles -> ProfilesScreen(vm)
        Screen.Address -> AddressScreen(vm)
        Screen.Confirm -> ConfirmScreen(vm)
        Screen.SignIn -> SignInScreen(vm)
        Screen.Register -> RegisterScreen(vm)
        Screen.Main -> {}
    }
    // Composed after the screen, so the dialog sits over it, and it shows for as long as vm.update
    // holds a value, whatever the screen.
    vm.update?.let { UpdateDialog(vm, it) }
}

/** Opens [url] outside the app; nothing happens when no app can show it. */
private fun openOutside(context: Context, url: String) {
    // FLAG_ACTIVITY_NEW_TASK lets the start work from a context that is not an activity; only
    // ActivityNotFoundException is caught, so any other failure still propagates.
    try {
        context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
    } catch (_: ActivityNotFoundException) { }
}

/** The app is too old for the server: the server's message, with a way to the download when it gave one. */
@Composable
private fun UpdateDialog(vm: AppViewModel, update: AppViewModel.UpdateNeeded) {
    // The context is read here, during composition, because the button's click lambda runs outside
    // composition and cannot read LocalContext itself.
    val context = LocalContext.current
    AlertDialog(
        onDismissRequest = { vm.dismissUpdate() },
        title = { Text("Update the app") },
        text = { Text(update.message) },
        confirmButton = {
            val url = update.url
            if (url != null) {
                // With a download address there are two buttons, Update (open the address, then
                // dismiss) and Not now; without one, only OK.
                Button(onClick = { openOutside(context, url); vm.dismissUpdate() }) { Text("Update") }
            } else {
                TextButton(onClick = { vm.dismissUpdate() }) { Text("OK") }
            }
        },
        dismissButton = {
            if (update.url != null) TextButton(onClick = { vm.dismissUpdate() }) { Text("Not now") }
        },
    )
}

/**
 * A centred spinner, drawn for Screen.Loading and by ConfirmScreen while no server is pending.
 */
@Composable
private fun LoadingScreen() {
    Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) { CircularProgressIndicator() }
}

/** The scaffold every screen here shares: a top bar with an optional back arrow, and a scrolling column. */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun FlowScaffold(
    title: String,
    busy: Boolean,
    onBack: (() -> Unit)?,
    content: @Composable ColumnScope.() -> Unit,
) {
    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text(title) },
                navigationIcon = {
                    if (onBack != null) {
                        // The arrow is disabled while busy, in step with each screen's
                        // BackHandler, which is also turned off while busy.
                        IconButton(onClick = onBack, enabled = !busy) {
                            Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "Back")
                        }
                    }
                },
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
            // The busy spinner comes after the content, at the foot of the column, and the 24 dp
            // spacer keeps the last control off the bottom edge when scrolled.
            content()
            if (busy) CircularProgressIndicator(Modifier.align(Alignment.CenterHorizontally))
            Spacer(Modifier.height(24.dp))
        }
    }
}

/** A server's logo, or its initial on a tinted square while there is none. */
@Composable
private fun ServerLogo(url: String?, name: String, size: Dp) {
    // The trailing lambda is the fallback square passed to NetworkLogo, drawn when there is no
    // logo to show.
    NetworkLogo(url, size, name) {
        Box(
            Modifier.size(size).clip(RoundedCornerShape(8.dp)).background(MaterialTheme.colorScheme.primaryContainer),
            contentAlignment = Alignment.Center,
        ) {
            // take(1) on an empty name gives an empty string, so a nameless server shows a plain
            // tinted square.
            Text(
                name.take(1).uppercase(),
                color = MaterialTheme.colorScheme.onPrimaryContainer,
                fontWeight = FontWeight.Bold,
            )
        }
    }
}

/** The info and error lines of the view model. */
@Composable
private fun Notices(vm: AppViewModel) {
    // Info and error are separate values and can show together, info first and not marked as an
    // error.
    vm.info?.let { Notice(it, false) }
    vm.error?.let { Notice(it, true) }
}

/** Secondary text: a note, a hint or a detail under a title. */
@Composable
private fun Hint(text: String) {
    Text(text, color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodySmall)
}

/** The debug-logs switch and the app version, at the foot of the start screens. */
@Composable
private fun AppFooter(vm: AppViewModel) {
    // The switch shows vm.debugLogs and only asks changeDebugLogs to change it, so it moves once
    // the view model's value changes.
    HorizontalDivider()
    Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
        Text("Debug logs", Modifier.weight(1f), style = MaterialTheme.typography.bodyMedium)
        Switch(checked = vm.debugLogs, onCheckedChange = { vm.changeDebugLogs(it) })
    }
    Hint("Version ${vm.version}")
}

// -- Start: the network list and the stored profiles --

/** The network list with its search, adding a server by address, and the way back to the profiles. */
@Composable
private fun WelcomeScreen(vm: AppViewModel) {
    // The search text is saved state, so it outlives a configuration change.
    var query by rememberSaveable { mutableStateOf("") }
    val busy = vm.busy
    // Only reachable with stored profiles from the profiles screen, so back returns there.
    BackHandler(enabled = vm.profiles.isNotEmpty() && !busy) { vm.home() }
    // The back arrow follows the same rule as the BackHandler: it exists only while stored
    // profiles exist.
    FlowScaffold(
        title = "Knowledge Objects",
        busy = busy,
        onBack = if (vm.profiles.isNotEmpty()) ({ vm.home() }) else null,
    ) {
        Text("Choose your network", fontWeight = FontWeight.SemiBold, style = MaterialTheme.typography.titleMedium)
        Notices(vm)
        val networks = vm.networks
        // A load error shows above the list with a Retry button, independent of which case of the
        // when below is drawn.
        vm.networksError?.let { problem ->
            Notice(problem, true)
            OutlinedButton(onClick = { vm.loadNetworks() }, enabled = !busy) { Text("Retry") }
        }
        when {
            // Still loading the first time.
            networks == null -> CircularProgressIndicator(Modifier.align(Alignment.CenterHorizontally))
            // Cases in order: null networks show the spinner, a non-empty list shows search and
            // rows, and an empty list shows its note only when there is no load error.
            networks.isNotEmpty() -> {
                OutlinedTextField(
                    value = query,
                    onValueChange = { query = it },
                    modifier = Modifier.fillMaxWidth(),
                    label = { Text("Search networks") },
                    keyboardOptions = KeyboardOptions(autoCorrectEnabled = false, imeAction = ImeAction.Search),
                    singleLine = true,
                )
                // The filtered list is recomputed on each composition from the full list and the
                // current query.
                val shown = Networks.filter(networks, query)
                if (shown.isEmpty()) {
                    // The query is trimmed for the message only; Networks.filter gets it as typed.
                    Text("No network matches “${query.trim()}”.", color = MaterialTheme.colorScheme.onSurfaceVariant)
                }
                // Every row is disabled while busy, so a second pick cannot start during a running
                // fetch.
                shown.forEach { NetworkRow(vm, it, enabled = !busy) }
            }
            // Reached only for an empty, loaded list; with an error the notice and Retry above
            // already say why.
            vm.networksError == null -> Text("No networks are listed.", color = MaterialTheme.colorScheme.onSurfaceVariant)
        }
        OutlinedButton(onClick = { vm.showAddress() }, modifier = Modifier.fillMaxWidth(), enabled = !busy) {
            Text("Add a server by address")
        }
        if (vm.profiles.isNotEmpty()) {
            TextButton(onClick = { vm.home() }, modifier = Modifier.fillMaxWidth(), enabled = !busy) {
                Text("Your profiles (${vm.profiles.size})")
            }
        }
        AppFooter(vm)
    }
}

/** One network of the list: logo, title, company and domain; a tap fetches its manifest. */
@Composable
private fun NetworkRow(vm: AppViewModel, n: NetworkEntry, enabled: Boolean) {
    Row(
        Modifier
            .fillMaxWidth()
            .clickable(enabled = enabled) { vm.pickNetwork(n) }
            .padding(vertical = 6.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // networkLogos is looked up by the lowercased domain, so "Example.org" and "example.org"
        // share a logo; a missing entry passes null and draws the initial.
        ServerLogo(vm.networkLogos[n.domain.lowercase()], n.title, 40.dp)
        Spacer(Modifier.width(12.dp))
        Column(Modifier.weight(1f)) {
            Text(n.title, fontWeight = FontWeight.SemiBold)
            // Blank parts are dropped before joining: company "" with domain "a.org" shows
            // "a.org", and both blank shows an empty hint.
            Hint(listOf(n.company, n.domain).filter { it.isNotBlank() }.joinToString(" · "))
        }
    }
}

/** The stored profiles: open one, remove one, or add another server. */
@Composable
private fun ProfilesScreen(vm: AppViewModel) {
    val busy = vm.busy
    // The profile waiting for the user to confirm its removal.
    var removing by remember { mutableStateOf<Profile?>(null) }
    // No back arrow: this screen is the start when profiles are stored.
    FlowScaffold(title = "Your profiles", busy = busy, onBack = null) {
        Notices(vm)
        // Tapping a row opens that profile; the delete icon only records it in removing, and
        // nothing is removed until the dialog is confirmed.
        vm.profiles.forEach { p ->
            Row(
                Modifier
                    .fillMaxWidth()
                    .clickable(enabled = !busy) { vm.open(p) }
                    .padding(vertical = 6.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // Stored profiles use their square logo, with the same initial fallback as the
                // network rows.
                ServerLogo(p.logoSquare, p.name, 44.dp)
                Spacer(Modifier.width(12.dp))
                Column(Modifier.weight(1f)) {
                    Text(p.title, fontWeight = FontWeight.SemiBold)
                    Hint(p.host)
                    // The cached user: the display name, else the username; nothing before the first sign-in.
                    val user = p.userName.ifBlank { p.username }
                    // A blank user line hides the "Signed in as" text.
                    if (user.isNotBlank()) {
                        Text("Signed in as $user", style = MaterialTheme.typography.bodySmall)
                    }
                }
                IconButton(onClick = { removing = p }, enabled = !busy) {
                    Icon(Icons.Filled.Delete, contentDescription = "Remove ${p.title}")
                }
            }
        }
        // A network build has no list to pick from, only its own server.
        if (!vm.networkEdition) {
            // This sets vm.screen directly to the network list instead of going through a
            // view-model method.
            OutlinedButton(onClick = { vm.screen = Screen.Welcome }, modifier = Modifier.fillMaxWidth(), enabled = !busy) {
                Text("Add another network")
            }
        }
        // Also offered in network builds, so their users can still add a server by typing its
        // address.
        OutlinedButton(onClick = { vm.showAddress() }, modifier = Modifier.fillMaxWidth(), enabled = !busy) {
            Text("Add a server by address")
        }
        AppFooter(vm)
    }

    // The confirmation dialog is composed after the scaffold, over the list; removing is plain
    // remembered state, not saved, so it is lost if the composition is rebuilt.
    removing?.let { p ->
        AlertDialog(
            onDismissRequest = { removing = null },
            title = { Text("Remove ${p.title}?") },
            text = { Text("This device signs out of ${p.name} and forgets it. You can add it again later.") },
            confirmButton = { Button(onClick = { removing = null; vm.remove(p) }) { Text("Remove") } },
            dismissButton = { TextButton(onClick = { removing = null }) { Text("Cancel") } },
        )
    }
}

// -- Adding a server --

/** A typed or pasted server address. */
@Composable
private fun AddressScreen(vm: AppViewModel) {
    // The typed address is saved state and is passed to addAddress exactly as typed.
    var text by rememberSaveable { mutableStateOf("") }
    val busy = vm.busy
    // System back and the top arrow both call vm.back, and both are off while busy.
    BackHandler(enabled = !busy) { vm.back() }
    FlowScaffold(title = "Add a server", busy = busy, onBack = { vm.back() }) {
        Hint(
            "Paste the app address of your server. You find it on its web site under My profile → Android app; " +
                "it ends with /app/manifest.",
        )
        OutlinedTextField(
            value = text,
            onValueChange = { text = it },
            modifier = Modifier.fillMaxWidth(),
            enabled = !busy,
            label = { Text("Server address") },
            keyboardOptions = KeyboardOptions(
                capitalization = KeyboardCapitalization.None,
                autoCorrectEnabled = false,
                keyboardType = KeyboardType.Uri,
                imeAction = ImeAction.Go,
            ),
            singleLine = true,
        )
        Notices(vm)
        // The label switches to "Connecting…" while the manifest fetch started by addAddress runs.
        Button(onClick = { vm.addAddress(text) }, modifier = Modifier.fillMaxWidth(), enabled = !busy) {
            Text(if (busy) "Connecting…" else "Connect")
        }
    }
}

/** The server about to be added: its name and logo, and what its manifest check found. */
@Composable
private fun ConfirmScreen(vm: AppViewModel) {
    // LoadingScreen returns Unit, so this draws the spinner and leaves the function whenever no
    // server is pending.
    val pending = vm.pending ?: return LoadingScreen()
    val busy = vm.busy
    // Read the server's name and logo the way the sign-in screen will.
    val server = AppViewModel.SignInTarget(pending.manifest, null)
    BackHandler(enabled = !busy) { vm.back() }
    FlowScaffold(title = "Add this server?", busy = busy, onBack = { vm.back() }) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            ServerLogo(server.logo, server.name, 56.dp)
            Spacer(Modifier.width(12.dp))
            Column {
                Text(server.name, fontWeight = FontWeight.SemiBold, style = MaterialTheme.typography.titleMedium)
                // When Links.host cannot take a host from the address, the full address shows
                // instead.
                Hint(Links.host(pending.url) ?: pending.url)
            }
        }
        // Problems are drawn like the view model's error lines and warnings like its info lines,
        // each as a separate notice.
        pending.check.problems.forEach { Notice(it, true) }
        pending.check.warnings.forEach { Notice(it, false) }
        // The view model's own info and error come after the manifest check's findings.
        Notices(vm)
        // Any problem keeps the server from being added.
        Button(
            onClick = { vm.confirmAdd() },
            modifier = Modifier.fillMaxWidth(),
            enabled = !busy && pending.check.problems.isEmpty(),
        ) { Text("Confirm") }
        // Cancel does the same as back: vm.back.
        OutlinedButton(onClick = { vm.back() }, modifier = Modifier.fillMaxWidth(), enabled = !busy) { Text("Cancel") }
    }
}

// -- Sign-in --

/** The server's name and logo over the sign-in and registration forms. */
@Composable
private fun TargetHeader(vm: AppViewModel) {
    // Without a target the header draws nothing, and the forms below still show.
    val t = vm.target ?: return
    Row(verticalAlignment = Alignment.CenterVertically) {
        ServerLogo(t.logo, t.name, 48.dp)
        Spacer(Modifier.width(12.dp))
        Text(t.name, fontWeight = FontWeight.SemiBold, style = MaterialTheme.typography.titleMedium)
    }
}

/** The captcha image (a tap loads a new one) and its answer field. */
@Composable
private fun CaptchaField(vm: AppViewModel, value: String, onChange: (String) -> Unit, enabled: Boolean) {
    // With no captcha image yet, a button stands in to load one; the image itself reloads on tap
    // only while enabled.
    val image = vm.captcha?.image
    if (image != null) {
        Image(
            bitmap = image,
            contentDescription = "Captcha, tap for a new one",
            modifier = Modifier
                .height(56.dp)
                .clip(RoundedCornerShape(4.dp))
                .clickable(enabled = enabled) { vm.loadCaptcha() },
            contentScale = ContentScale.FillHeight,
        )
    } else {
        TextButton(onClick = { vm.loadCaptcha() }, enabled = enabled) { Text("Load the captcha") }
    }
    // The answer keyboard starts in capitals and has no autocorrect.
    OutlinedTextField(
        value = value,
        onValueChange = onChange,
        modifier = Modifier.fillMaxWidth(),
        enabled = enabled,
        label = { Text("Captcha") },
        keyboardOptions = KeyboardOptions(capitalization = KeyboardCapitalization.Characters, autoCorrectEnabled = false),
        singleLine = true,
    )
}

/** A single-line password field, hidden as typed. */
@Composable
private fun PasswordField(value: String, onChange: (String) -> Unit, label: String, enabled: Boolean, isError: Boolean = false) {
    // PasswordVisualTransformation hides only what is shown; the value passed to onChange stays as
    // typed.
    OutlinedTextField(
        value = value,
        onValueChange = onChange,
        modifier = Modifier.fillMaxWidth(),
        enabled = enabled,
        label = { Text(label) },
        visualTransformation = PasswordVisualTransformation(),
        keyboardOptions = KeyboardOptions(autoCorrectEnabled = false, keyboardType = KeyboardType.Password),
        singleLine = true,
        isError = isError,
    )
}

/** A one-time code, typed as digits in large type. */
@Composable
private fun CodeField(value: String, onChange: (String) -> Unit, label: String, enabled: Boolean, imeAction: ImeAction = ImeAction.Done) {
    // NumberPassword gives a digit keyboard; imeAction defaults to Done, and RegisterCode passes
    // Next for the email code, where a mobile field can follow.
    OutlinedTextField(
        value = value,
        onValueChange = onChange,
        modifier = Modifier.fillMaxWidth(),
        enabled = enabled,
        label = { Text(label) },
        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.NumberPassword, imeAction = imeAction),
        singleLine = true,
        textStyle = MaterialTheme.typography.headlineSmall,
    )
}

/**
 * Sign-in to [AppViewModel.target]: username and password with the captcha, or a one-time code to the
 * typed email or mobile, a password reset by code, Google, and the way to registration.
 */
@Composable
private fun SignInScreen(vm: AppViewModel) {
    // busy and the code request are read once per composition, and the BackHandler lambda below
    // uses the values read here.
    val busy = vm.busy
    val request = vm.codeRequest
    // Back steps out of the code step, then out of the reset, then leaves the sign-in.
    BackHandler(enabled = !busy) {
        // System back walks out one step at a time, while the top arrow always calls vm.back and
        // leaves the sign-in directly.
        when {
            request != null -> vm.cancelCode()
            vm.resetMode -> vm.closeReset()
            else -> vm.back()
        }
    }
    FlowScaffold(
        title = if (vm.resetMode) "Reset your password" else "Sign in",
        busy = busy,
        onBack = { vm.back() },
    ) {
        TargetHeader(vm)
        // The sign-in warnings show before the view model's info and error lines.
        vm.signInWarnings.forEach { Notice(it, false) }
        Notices(vm)
        // The code step wins over reset mode, so a reset that sent its code shows CodeStep, with
        // the new-password fields.
        when {
            request != null -> CodeStep(vm)
            vm.resetMode -> ResetStart(vm)
            else -> PasswordSignIn(vm)
        }
    }
}

/** Username (or email or mobile) and password; the same identifier can ask for a sign-in code instead. */
@Composable
private fun PasswordSignIn(vm: AppViewModel) {
    // The username starts from the target profile's stored username; the initial value is read
    // only when the state is first created.
    var username by rememberSaveable { mutableStateOf(vm.target?.profile?.username.orEmpty()) }
    var password by rememberSaveable { mutableStateOf("") }
    // A captcha answers one challenge only, so a new challenge empties the field.
    var captcha by rememberSaveable(vm.captcha?.random) { mutableStateOf("") }
    val busy = vm.busy
    val context = LocalContext.current
    val options = vm.authOptions

    // Closed access adds a hint; with domains "a.org" and "b.org" it ends ", with an address at
    // a.org, b.org.", with none it ends after "sign in.".
    if (options?.closed == true) {
        val domains = options.domains.joinToString(", ")
        Hint(
            "Access to ${options.organisation} is closed: only its members can sign in" +
                (if (domains.isNotEmpty()) ", with an address at $domains." else "."),
        )
    }
    OutlinedTextField(
        value = username,
        onValueChange = { username = it },
        modifier = Modifier.fillMaxWidth(),
        enabled = !busy,
        label = { Text("Username, email or mobile") },
        keyboardOptions = KeyboardOptions(
            capitalization = KeyboardCapitalization.None,
            autoCorrectEnabled = false,
            keyboardType = KeyboardType.Email,
            imeAction = ImeAction.Next,
        ),
        singleLine = true,
    )
    PasswordField(password, { password = it }, "Password", enabled = !busy)
    CaptchaField(vm, captcha, { captcha = it }, enabled = !busy)
    // The password needs only to be non-empty, so spaces count, while the username and captcha
    // must not be blank.
    Button(
        onClick = { vm.signIn(username, password, captcha) },
        modifier = Modifier.fillMaxWidth(),
        enabled = !busy && username.isNotBlank() && password.isNotEmpty() && captcha.isNotBlank(),
    ) { Text(if (busy) "Signing in…" else "Sign in") }

    // An email or mobile number can get a one-time code instead of using the password.
    CodeSignIn.channel(username)?.let { channel ->
        if (captcha.isBlank()) {
            // The captcha hint shows only while the captcha is blank, which is also when the
            // send-code button is off.
            Hint(CodeSignIn.captchaFirst(channel))
        }
        // The code is asked for with the same identifier and captcha answer as the password
        // sign-in above.
        TextButton(
            onClick = { vm.sendCode(username, captcha) },
            modifier = Modifier.fillMaxWidth(),
            enabled = !busy && captcha.isNotBlank(),
        ) { Text(CodeSignIn.sendLabel(channel)) }
    }
    TextButton(onClick = { vm.openReset() }, modifier = Modifier.fillMaxWidth(), enabled = !busy) {
        Text("Forgot your password?")
    }

    // A non-null google value both offers Google sign-in and gives the button its label.
    options?.google?.let { label ->
        // Signing in with Google can create an account, which needs the terms accepted.
        var terms by rememberSaveable { mutableStateOf(false) }
        HorizontalDivider()
        // The terms flag is passed whatever it holds; when registration is off the consent is not
        // shown, so it stays false.
        OutlinedButton(
            onClick = { vm.googleSignIn(terms) { url -> openOutside(context, url) } },
            modifier = Modifier.fillMaxWidth(),
            enabled = !busy,
        ) { Text(label) }
        // The consent controls show only when the server allows registration, since only then can
        // Google create an account.
        if (options.registration) {
            Hint("New here? A Google sign-in creates your account once you accept the terms.")
            TermsConsent(terms, { terms = it }, vm.target?.termsUrl, vm.target?.privacyUrl)
        }
    }
    // The registration button needs authOptions loaded and registration allowed; null options hide
    // it.
    if (options?.registration == true) {
        HorizontalDivider()
        OutlinedButton(onClick = { vm.openRegister() }, modifier = Modifier.fillMaxWidth(), enabled = !busy) {
            Text("Create an account")
        }
    }
}

/** The first step of a reset: the email or mobile that gets the reset code. */
@Composable
private fun ResetStart(vm: AppViewModel) {
    // The reset identifier is separate from the sign-in username and starts empty.
    var id by rememberSaveable { mutableStateOf("") }
    var captcha by rememberSaveable(vm.captcha?.random) { mutableStateOf("") }
    val busy = vm.busy
    // The channel is worked out again from the typed text on each composition; null keeps the send
    // button off.
    val channel = CodeSignIn.channel(id)
    Hint("We send a code to the email or mobile of your account. With it you choose a new password and are signed in.")
    OutlinedTextField(
        value = id,
        onValueChange = { id = it },
        modifier = Modifier.fillMaxWidth(),
        enabled = !busy,
        label = { Text("Email or mobile") },
        keyboardOptions = KeyboardOptions(capitalization = KeyboardCapitalization.None, autoCorrectEnabled = false, keyboardType = KeyboardType.Email),
        singleLine = true,
    )
    CaptchaField(vm, captcha, { captcha = it }, enabled = !busy)
    if (channel != null && captcha.isBlank()) {
        Hint(CodeSignIn.captchaFirst(channel))
    }
    // reset = true makes the same sendCode call ask for a reset code instead of a sign-in code.
    Button(
        onClick = { vm.sendCode(id, captcha, reset = true) },
        modifier = Modifier.fillMaxWidth(),
        enabled = !busy && channel != null && captcha.isNotBlank(),
    ) { Text(if (busy) "Sending…" else "Send a reset code") }
    // Leaves reset mode and returns to the password form without sending anything.
    OutlinedButton(onClick = { vm.closeReset() }, modifier = Modifier.fillMaxWidth(), enabled = !busy) {
        Text("Back to sign in")
    }
}

/** The code that was sent, for a sign-in or (in reset mode) with the new password. */
@Composable
private fun CodeStep(vm: AppViewModel) {
    // The code and password fields are saved state, so a configuration change keeps what was
    // typed.
    var code by rememberSaveable { mutableStateOf("") }
    var password by rememberSaveable { mutableStateOf("") }
    var repeat by rememberSaveable { mutableStateOf("") }
    val busy = vm.busy
    val channel = vm.codeChannel
    val reset = vm.resetMode
    vm.codeMessage?.let { Notice(it, false) }
    // Each change is passed through CodeSignIn.clean for the channel before it is stored, so the
    // field only ever holds the cleaned text.
    CodeField(code, { code = CodeSignIn.clean(it, channel) }, CodeSignIn.codeLabel(channel), enabled = !busy)
    // In reset mode the button needs the code and both password fields ready; otherwise only the
    // code is checked.
    val ready = if (reset) {
        // One problem value marks both password fields as errors and is shown once below them.
        val problem = PasswordReset.problem(password, repeat)
        PasswordField(password, { password = it }, "New password", enabled = !busy, isError = problem != null)
        PasswordField(repeat, { repeat = it }, "Repeat the new password", enabled = !busy, isError = problem != null)
        problem?.let { Notice(it, true) }
        PasswordReset.ready(code, channel, password, repeat)
    } else {
        CodeSignIn.ready(code, channel)
    }
    // A null password tells verifyCode this is a sign-in code, a non-null one that it finishes a
    // reset.
    Button(
        onClick = { vm.verifyCode(code, if (reset) password else null) },
        modifier = Modifier.fillMaxWidth(),
        enabled = !busy && ready,
    ) { Text(if (busy) "Checking…" else if (reset) "Set the password and sign in" else "Sign in with this code") }
    // cancelCode leaves the code step for the form, where a new code can be requested.
    OutlinedButton(onClick = { vm.cancelCode() }, modifier = Modifier.fillMaxWidth(), enabled = !busy) {
        Text("Ask for a new code")
    }
}

// -- Registration --

/** Registration: the form with terms and captcha, then the email (and mobile) code. */
@Composable
private fun RegisterScreen(vm: AppViewModel) {
    val busy = vm.busy
    // Back from either registration step returns to the sign-in screen, not to the previous step.
    BackHandler(enabled = !busy) { vm.backToSignIn() }
    FlowScaffold(title = "Create an account", busy = busy, onBack = { vm.backToSignIn() }) {
        TargetHeader(vm)
        Notices(vm)
        // A registration id from the view model moves the screen from the form to the code step.
        if (vm.registrationId == null) RegisterForm(vm) else RegisterCode(vm)
    }
}

/** The sign-up form; submitting sends it with the captcha and, on success, a code to the email. */
@Composable
private fun RegisterForm(vm: AppViewModel) {
    // The text fields are saved state; the date input below is only remembered, so it is not saved
    // the same way.
    var name by rememberSaveable { mutableStateOf("") }
    var username by rememberSaveable { mutableStateOf("") }
    var email by rememberSaveable { mutableStateOf("") }
    var mobile by rememberSaveable { mutableStateOf("") }
    var password by rememberSaveable { mutableStateOf("") }
    var gender by rememberSaveable { mutableStateOf("") }
    var terms by rememberSaveable { mutableStateOf(false) }
    var captcha by rememberSaveable(vm.captcha?.random) { mutableStateOf("") }
    val dob = remember { DobInput() }
    // The date-of-birth problem shows once a submit was tried.
    var attempted by rememberSaveable { mutableStateOf(false) }
    val busy = vm.busy
    // The mobile problem is computed from the text on each composition; non-null marks the field,
    // shows the message and keeps the submit off.
    val mobileProblem = SignUpMobile.mobileProblem(mobile)
    // Both bounds are inclusive: a length of exactly PasswordReset.MIN or PasswordReset.MAX
    // passes.
    val passwordOk = password.length in PasswordReset.MIN..PasswordReset.MAX

    // A local composable that gives the plain fields the same options: disabled while busy, single
    // line, Next key, no autocorrect.
    @Composable
    fun field(value: String, onChange: (String) -> Unit, label: String, type: KeyboardType = KeyboardType.Text, words: Boolean = false) =
        OutlinedTextField(
            value = value,
            onValueChange = onChange,
            modifier = Modifier.fillMaxWidth(),
            enabled = !busy,
            label = { Text(label) },
            keyboardOptions = KeyboardOptions(
                capitalization = if (words) KeyboardCapitalization.Words else KeyboardCapitalization.None,
                autoCorrectEnabled = false,
                keyboardType = type,
                imeAction = ImeAction.Next,
            ),
            singleLine = true,
        )

    field(name, { name = it }, "Name", words = true)
    // Username and email are trimmed on every change, so a typed space is dropped at once: typing
    // "a", space, "b" gives "ab", while a pasted "a b" keeps its inner space.
    field(username, { username = it.trim() }, "Username")
    field(email, { email = it.trim() }, "Email", KeyboardType.Email)
    OutlinedTextField(
        value = mobile,
        onValueChange = { mobile = it },
        modifier = Modifier.fillMaxWidth(),
        enabled = !busy,
        label = { Text("Mobile (optional)") },
        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Phone, imeAction = ImeAction.Next),
        singleLine = true,
        isError = mobileProblem != null,
        supportingText = mobileProblem?.let { { Text(it) } },
    )
    // The password shows an error only once something is typed and the length falls outside the
    // range.
    PasswordField(password, { password = it }, "Password", enabled = !busy, isError = password.isNotEmpty() && !passwordOk)
    Hint("At least ${PasswordReset.MIN} characters.")
    Hint("Gender (optional)")
    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        // The chip label has its first letter capitalised for display; the stored value is the
        // entry of Questions.GENDERS as listed.
        Questions.GENDERS.forEach { g ->
            // A second tap on the chosen gender clears it.
            FilterChip(
                selected = gender == g,
                onClick = { gender = if (gender == g) "" else g },
                label = { Text(g.replaceFirstChar { it.uppercase() }) },
                enabled = !busy,
            )
        }
    }
    // The date problem is shown only once attempted is true, judged against today's date.
    DobField(dob, dob.shownProblem(LocalDate.now(), attempted), enabled = !busy)
    TermsConsent(terms, { terms = it }, vm.target?.termsUrl, vm.target?.privacyUrl)
    CaptchaField(vm, captcha, { captcha = it }, enabled = !busy)
    // The date is checked in onClick rather than in enabled, so a bad date leaves the button on
    // and a tap sets attempted, which shows the problem instead of sending.
    Button(
        onClick = {
            attempted = true
            if (DateOfBirth.problem(dob.value, LocalDate.now()) == null) {
                vm.registerStart(
                    name = name, username = username, email = email, password = password,
                    captchaText = captcha, gender = gender, mobile = mobile, dob = dob.value,
                )
            }
        },
        modifier = Modifier.fillMaxWidth(),
        enabled = !busy && name.isNotBlank() && username.isNotBlank() && email.isNotBlank() && passwordOk &&
            mobileProblem == null && terms && captcha.isNotBlank(),
    ) { Text(if (busy) "Sending…" else "Create account") }
    // The hint shows while the terms are unaccepted, which also keeps the submit off.
    if (!terms) {
        Hint("Accept the Terms of Use and the Privacy Policy to create an account.")
    }
}

/** The codes of a started registration: the email code, and the mobile code while it is asked for. */
@Composable
private fun RegisterCode(vm: AppViewModel) {
    // These values are saved state; resent records that a new mobile code was asked for.
    var code by rememberSaveable { mutableStateOf("") }
    var mobileCode by rememberSaveable { mutableStateOf("") }
    var resent by rememberSaveable { mutableStateOf(false) }
    val busy = vm.busy
    // The mobile state decides the notice, whether the mobile field shows and, through canVerify,
    // whether the code can be sent.
    val mobile = vm.signUpMobile
    Text(
        "We sent a 6-digit code to ${vm.registrationEmail}.",
        fontWeight = FontWeight.SemiBold,
        style = MaterialTheme.typography.titleSmall,
    )
    // The email code is always cleaned with the email channel, whatever the mobile step offers.
    CodeField(code, { code = CodeSignIn.clean(it, CodeSignIn.Channel.EMAIL) }, "Email code", enabled = !busy, ImeAction.Next)
    mobile.notice?.let { Notice(it, false) }
    val offer = mobile.offer
    // The mobile field needs both fieldShown and an offer; its label comes from how the offer is
    // sent.
    if (mobile.fieldShown && offer != null) {
        CodeField(mobileCode, { mobileCode = SignUpMobile.clean(it) }, SignUpMobile.label(offer.via), enabled = !busy)
        if (resent) Notice("A new mobile code is on its way.", false)
        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween) {
            // resent is cleared before asking, and set again only by the callback handed to
            // registerResend.
            TextButton(onClick = { resent = false; vm.registerResend { resent = true } }, enabled = !busy) {
                Text("Send the mobile code again")
            }
            // Choosing later empties the typed mobile code before telling the view model, so only
            // the email code is sent.
            TextButton(onClick = { mobileCode = ""; vm.verifyMobileLater() }, enabled = !busy) {
                Text(SignUpMobile.LATER)
            }
        }
    }
    // Both codes go to registerVerify; canVerify decides whether they are ready, given the mobile
    // state.
    Button(
        onClick = { vm.registerVerify(code, mobileCode) },
        modifier = Modifier.fillMaxWidth(),
        enabled = !busy && SignUpMobile.canVerify(code, mobileCode, mobile),
    ) { Text(if (busy) "Checking…" else "Verify and sign in") }
}
