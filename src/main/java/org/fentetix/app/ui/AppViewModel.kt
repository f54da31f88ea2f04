/*
 * Holds the Compose-observable state for the whole app: stored profiles, adding a server from a
 * link or typed address, sign-in by password, code, Google or pairing, registration, email change,
 * and the controllers of the signed-in screens. Most public actions clear error and info, set busy
 * and launch a coroutine in viewModelScope that calls a body function with this view model, which
 * writes its results back into these fields. Sign-in actions need `target`, which confirmAdd or
 * openSignIn(again) sets first. finishSignIn stores the tokens and profile and builds a Session;
 * enterMain then starts the controllers, and leaveMain closes and clears them.
 */
package org.fentetix.app.ui

import android.app.Application
import android.os.Build
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.graphics.ImageBitmap
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.serialization.json.JsonObject
import org.fentetix.app.BuildConfig
import org.fentetix.app.data.AccountDelete
import org.fentetix.app.data.ApiException
import org.fentetix.app.data.AppAuth
import org.fentetix.app.data.AppLog
import org.fentetix.app.data.CodeSignIn
import org.fentetix.app.data.EmailChange
import org.fentetix.app.data.Http
import org.fentetix.app.data.Links
import org.fentetix.app.data.Logos
import org.fentetix.app.data.NetworkEntry
import org.fentetix.app.data.Networks
import org.fentetix.app.data.Profile
import org.fentetix.app.data.ProfileStore
import org.fentetix.app.data.Questions
import org.fentetix.app.data.Session
import org.fentetix.app.data.SessionEnded
import org.fentetix.app.data.SignUpMobile
import org.fentetix.app.data.WebPaths
import org.fentetix.app.data.a
import org.fentetix.app.data.bool
import org.fentetix.app.data.o
import org.fentetix.app.data.obj
import org.fentetix.app.data.s
import org.fentetix.app.data.str
import java.util.Locale
import java.util.UUID

/**
 * App state: stored profiles, adding a server, sign-in, registration, email change, and the controllers of
 * the signed-in screens.
 */
class AppViewModel(app: Application) : AndroidViewModel(app) {
    /**
     * Persists the profile list, a refresh token per profile id, and the id of the last opened
     * profile.
     */
    internal val store = ProfileStore(app)
    /**
     * Built by finishSignIn and set to null by leaveMain; enterMain does nothing while it is null.
     */
    internal var session: Session? = null

    /**
     * Starts at Loading. init replaces it with Welcome or Profiles, except when it reopens the
     * last profile, where init leaves it unchanged.
     */
    var screen by mutableStateOf(Screen.Loading)
        internal set
    var profiles by mutableStateOf<List<Profile>>(emptyList())
        internal set
    var error by mutableStateOf<String?>(null)
    var info by mutableStateOf<String?>(null)
    var busy by mutableStateOf(false)
        internal set
    /**
     * Set by updateRequired and cleared by enterMain and dismissUpdate.
     */
    var update by mutableStateOf<UpdateNeeded?>(null)
        internal set

    data class UpdateNeeded(val message: String, val url: String?)

    // Pending add (confirm server), sign-in target and its state.
    data class Pending(val manifest: JsonObject, val url: String, val pair: String?, val check: Links.Check)
    /**
     * Read by confirmAdd; cleared by back and by finishSignIn.
     */
    var pending by mutableStateOf<Pending?>(null)
        internal set
    data class SignInTarget(val manifest: JsonObject?, val profile: Profile?) {
        val apiUrl: String get() = profile?.apiUrl ?: (manifest?.let { s(it, "api_url") } ?: "").trimEnd('/')
        val name: String get() = profile?.name ?: (manifest?.let { s(it, "name") }) ?: "Knowledge Objects"
        val webUrl: String get() = profile?.webUrl ?: (manifest?.let { s(it, "web_url") }) ?: ""
        val termsUrl: String? get() = Links.policyUrl(manifest?.let { s(it, "terms_url") }, webUrl, "/terms")
        val privacyUrl: String? get() = Links.policyUrl(manifest?.let { s(it, "privacy_url") }, webUrl, "/privacy")
        /**
         * With a manifest the logo comes from Logos.squareUrl; otherwise it comes from the
         * profile, and a blank value becomes null.
         */
        val logo: String? get() = if (manifest != null) Logos.squareUrl(manifest, false) else profile?.logoSquare?.ifBlank { null }
    }
    var target by mutableStateOf<SignInTarget?>(null)
        internal set
    /**
     * Set by googleSignIn and consumed by finishGoogle, so one started Google sign-in can be
     * completed only once.
     */
    internal var googleVerifier: String? = null

    /** What a server offers at sign-in: Google, self-registration, closed access, and the email domains it admits. */
    data class AuthOptions(
        val google: String?,
        val registration: Boolean,
        val closed: Boolean,
        val organisation: String,
        val domains: List<String>
    )
    var authOptions by mutableStateOf<AuthOptions?>(null)
        private set

    data class Captcha(val image: ImageBitmap?, val random: String)
    /**
     * Needed by registerVerify and registerResend; cleared by openRegister and backToSignIn.
     */
    var registrationId by mutableStateOf<String?>(null)
        internal set
    var registrationEmail by mutableStateOf("")
        internal set
    var signUpMobile by mutableStateOf(SignUpMobile.State())
        internal set
    var captcha by mutableStateOf<Captcha?>(null)
        internal set

    /** Sign-in warnings from the server. */
    var signInWarnings by mutableStateOf<List<String>>(emptyList())
        internal set
    /**
     * Id of a pending code sign-in, which verifyCode requires. openSignIn, cancelCode, openReset
     * and closeReset all clear it.
     */
    var codeRequest by mutableStateOf<String?>(null)
        internal set
    var codeMessage by mutableStateOf<String?>(null)
        internal set
    var codeChannel by mutableStateOf(CodeSignIn.Channel.EMAIL)
        internal set
    var resetMode by mutableStateOf(false)
        private set

    // The network catalogue, loaded at start unless this is a single-network build.
    var networks by mutableStateOf<List<NetworkEntry>?>(null)
        private set
    var networksError by mutableStateOf<String?>(null)
        private set
    val networkLogos = mutableStateMapOf<String, String>()
    /**
     * Lowercased domains whose logo has already been requested, so later loads do not fetch them
     * again.
     */
    private val networkLogosAsked = mutableSetOf<String>()

    // Signed-in state.
    var current by mutableStateOf<Profile?>(null)
        private set
    var chat by mutableStateOf<ChatController?>(null)
        private set
    var web by mutableStateOf<WebController?>(null)
        private set
    val webStack = mutableStateListOf<WebController>()
    var messages by mutableStateOf<MessagesController?>(null)
        private set
    var questions by mutableStateOf<QuestionsController?>(null)
        private set
    var dob by mutableStateOf<DobController?>(null)
        private set
    /**
     * Only finishSignIn sets this, so the DobController starts after a fresh sign-in and not when
     * a stored profile is reopened; enterMain resets it.
     */
    private var askDob = false
    private var networkJob: Job? = null
    /**
     * Milliseconds at which the app went to the background, with 0 meaning none recorded; recheck
     * reads it and then resets it.
     */
    private var backgroundAt = 0L

    var tab by mutableStateOf(Tab.Chat)

    val debug = BuildConfig.DEBUG
    val networkEdition = "".isNotEmpty()
    val networkHome: NetworkEntry? = if (networkEdition) NetworkEntry("", "", "") else null
    val version = BuildConfig.VERSION_NAME

    init {
        profiles = store.load()
        if (!networkEdition) loadNetworks()
        // Reopen the last profile when it still has a refresh token.
        val last = profiles.firstOrNull { it.id == store.lastProfile && store.refreshToken(it.id) != null }
        if (last != null) {
            open(last)
        } else {
            screen = if (profiles.isEmpty()) Screen.Welcome else Screen.Profiles
        }
    }

    /**
     * Mirrors AppLog.debugOn so Compose can observe it; changeDebugLogs updates both together.
     */
    var debugLogs by mutableStateOf(AppLog.debugOn)
        private set

    fun loadNetworks() {
        networksError = null
        // Only ApiException is caught, so the error message appears only for failures reported
        // that way.
        viewModelScope.launch {
            try {
                networks = Networks.parse(Http.getJson(Networks.LIST_URL))
                // Logos are requested only after a successful parse, because the batch is taken
                // from `networks`.
                loadNetworkLogos()
            } catch (e: ApiException) {
                networksError = "The list of networks could not be loaded."
                if (networks == null) networks = emptyList()
            }
        }
    }

    /** Fetches logos for the first 30 networks, each domain once. */
    private fun loadNetworkLogos() {
        // The set's add returns false for a domain already present, so filter both skips and
        // records domains in one pass. "Example.org" and "example.org" count once. take(30) runs
        // before the filter, so entries after the 30th never get a logo.
        val batch = (networks ?: emptyList()).take(30).filter { networkLogosAsked.add(it.domain.lowercase(Locale.ROOT)) }
        for (entry in batch) {
            // Each logo loads in its own coroutine, so the requests run concurrently.
            viewModelScope.launch { loadNetworkLogo(entry) }
        }
    }

    fun pickNetwork(n: NetworkEntry) {
        error = null
        info = null
        busy = true
        viewModelScope.launch { pickNetworkBody(n, this@AppViewModel) }
    }

    internal fun home() {
        screen = if (profiles.isEmpty()) Screen.Welcome else Screen.Profiles
    }

    fun showAddress() {
        error = null
        screen = Screen.Address
    }

    fun addAddress(text: String) {
        // addressToManifest gives null for text it cannot use; run sets the error and returns Unit
        // from addAddress.
        val url = Links.addressToManifest(text) ?: return run { error = "Type the server's domain, for example ko.example.org." }
        addFrom(url)
    }

    fun back() {
        error = null
        info = null
        pending = null
        home()
    }

    /** Adds a server from a link or a typed address. */
    fun addFrom(text: String?) {
        error = null
        info = null
        // On a parse error the Address screen stays open so the address can be retyped; from any
        // other screen the app goes home.
        val link = Links.parse(text)
        link.error?.let {
            error = it
            if (screen != Screen.Address) home()
            return
        }
        // A link with neither an error nor a url is dropped silently.
        val url = link.url ?: return
        if (networkEdition && Links.host(url) != Links.host("")) {
            error = "This app connects only to ."
            if (screen != Screen.Address) home()
            return
        }
        busy = true
        // Calls the two-argument suspend addFrom overload, which works with the parsed link.
        viewModelScope.launch { addFrom(url, link) }
    }

    /** Signs in to the pending server, through its pairing code when it carries one. */
    fun confirmAdd() {
        val p = pending ?: return
        // The target carries a manifest and no profile, so finishSignIn later takes its
        // add-a-new-profile branch.
        target = SignInTarget(p.manifest, null)
        signInWarnings = p.check.warnings
        // A pairing code skips the sign-in screen: return pairSignIn(it) returns Unit and
        // openSignIn is not reached.
        p.pair?.let { return pairSignIn(it) }
        openSignIn()
    }

    /**
     * The name is capped at 80 characters, which cuts long model names.
     */
    internal fun deviceName(): String = ("Knowledge Objects app · " + Build.MODEL).take(80)

    private fun pairSignIn(code: String) {
        val t = target ?: return
        busy = true
        error = null
        viewModelScope.launch { pairSignInBody(t, this@AppViewModel, code) }
    }

    // -- Sign-in --

    fun openSignIn(again: Profile? = null) {
        // Without a profile the existing target (for example from confirmAdd) is kept together
        // with its warnings.
        if (again != null) {
            target = SignInTarget(null, again)
            signInWarnings = emptyList()
        }
        codeRequest = null
        codeMessage = null
        resetMode = false
        error = null
        screen = Screen.SignIn
        AppLog.context(target?.apiUrl, target?.profile?.username)
        // Both loaders return early when there is no target.
        loadCaptcha()
        loadAuthOptions()
    }

    /** Loads what the server offers from its auth config; on failure the options stay empty. */
    private fun loadAuthOptions() {
        val t = target ?: return
        viewModelScope.launch {
            // The try is an expression: authOptions becomes null on an ApiException. Other
            // exception types are not caught here.
            authOptions = try {
                val data = obj(Http.call(t.apiUrl + "/auth/config").data)
                // Google is offered only when some provider object has id "google"; its "button"
                // text is used, or a default label.
                val google = data?.let { a(it, "providers") }?.mapNotNull { obj(it) }
                    ?.firstOrNull { s(it, "id") == "google" }
                val access = data?.let { o(it, "access") }
                AuthOptions(
                    google = google?.let { s(it, "button") ?: "Continue with Google" },
                    registration = bool(data?.get("registration")) == true,
                    closed = access?.let { s(it, "mode") } == "closed",
                    organisation = access?.let { s(it, "organisation") } ?: t.name,
                    domains = access?.let { a(it, "domains") }?.mapNotNull { str(it) } ?: emptyList()
                )
            } catch (e: ApiException) { null }
        }
    }

    /** Starts Google sign-in with a fresh verifier; the sign-in URL is handed to [open]. */
    fun googleSignIn(terms: Boolean = false, open: (String) -> Unit) {
        val t = target ?: return
        busy = true
        error = null
        // A new verifier is stored before the coroutine starts, so finishGoogle can pair the
        // returned link with it.
        val verifier = AppAuth.verifier()
        googleVerifier = verifier
        viewModelScope.launch { googleSignInBody(t, verifier, terms, open, this@AppViewModel) }
    }

    /** Completes Google sign-in from a pasted or returned sign-in link. */
    fun finishGoogle(text: String) {
        // Text that does not parse as a sign-in link is ignored without an error.
        val link = AppAuth.parseSignIn(text) ?: return
        val t = target
        val verifier = googleVerifier
        if (t == null || verifier == null) return run { error = "Start the Google sign-in from the app again." }
        // A link that names a manifest must be on the same host as the target's API; a link
        // without a manifest is accepted.
        if (link.manifest != null && Links.host(link.manifest) != Links.host(t.apiUrl)) {
            return run { error = "That sign-in belongs to another server." }
        }
        // Cleared before the work starts, so pasting the same link again cannot reuse the
        // verifier.
        googleVerifier = null
        busy = true
        error = null
        viewModelScope.launch { finishGoogleBody(t, this@AppViewModel, link, verifier) }
    }

    fun openRegister() {
        error = null
        registrationId = null
        signUpMobile = SignUpMobile.State()
        screen = Screen.Register
        loadCaptcha()
    }

    fun backToSignIn() {
        registrationId = null
        openSignIn()
    }

    fun registerStart(
        name: String, username: String, email: String, password: String,
        captchaText: String, gender: String = "", state: String = "", city: String = "", mobile: String = "", dob: String = "",
    ) {
        val t = target ?: return
        busy = true
        error = null
        // Delegates to the top-level registerStart with the target and this view model first; its
        // argument order differs from this function's parameters.
        viewModelScope.launch { registerStart(t, this@AppViewModel, email, name, username, mobile, password, captchaText, gender, dob, state, city) }
    }

    fun registerVerify(code: String, mobileCode: String = "") {
        val t = target ?: return
        val id = registrationId ?: return
        busy = true
        error = null
        viewModelScope.launch { registerVerify(t, id, code, this@AppViewModel, mobileCode) }
    }

    fun registerResend(onSent: () -> Unit = {}) {
        val t = target ?: return
        val id = registrationId ?: return
        // Unlike the other registration actions, this does not set busy or clear the error.
        viewModelScope.launch { registerResendBody(t, this@AppViewModel, onSent, id) }
    }

    fun verifyMobileLater() { signUpMobile = signUpMobile.copy(later = true) }

    fun loadCaptcha() {
        val t = target ?: return
        viewModelScope.launch { loadCaptcha(t) }
    }

    fun sendCode(id: String, captchaText: String, reset: Boolean = false) {
        val t = target ?: return
        // An id that CodeSignIn.channel cannot classify as a channel is ignored.
        val channel = CodeSignIn.channel(id) ?: return
        busy = true
        error = null
        viewModelScope.launch { sendCode(reset, id, channel, captchaText, this@AppViewModel, t) }
    }

    fun verifyCode(code: String, newPassword: String? = null) {
        val t = target ?: return
        val request = codeRequest ?: return
        busy = true
        error = null
        // newPassword is passed through unchanged.
        viewModelScope.launch { verifyCodeBody(t, request, code, this@AppViewModel, newPassword) }
    }

    fun cancelCode() {
        codeRequest = null
        codeMessage = null
        // A fresh captcha is loaded for the next attempt.
        loadCaptcha()
    }

    fun openReset() {
        error = null
        info = null
        resetMode = true
        codeRequest = null
        codeMessage = null
        loadCaptcha()
    }

    fun closeReset() {
        error = null
        resetMode = false
        codeRequest = null
        codeMessage = null
        loadCaptcha()
    }

    fun signIn(username: String, password: String, captchaText: String) {
        val t = target ?: return
        busy = true
        error = null
        viewModelScope.launch { signInBody(t, this@AppViewModel, username, password, captchaText) }
    }

    /** Stores the refresh token, saves the profile, and enters the app. */
    internal suspend fun finishSignIn(data: JsonObject) {
        val t = target ?: return
        val user = o(data, "user")
        val list = profiles.toMutableList()
        val profile: Profile
        val manifest = t.manifest
        if (manifest != null) {
            // Adding the same account again replaces the stored copy: revoke its old credential first.
            val existing = list.firstOrNull {
                it.deploymentId == s(manifest, "deployment_id") && it.userId.isNotEmpty() &&
                    it.userId == (user?.let { u -> s(u, "id") })
            }
            // The old credential is signed out, and the call is awaited before the new token
            // replaces it.
            existing?.let { Session(store, it).signOut() }
            // Reusing the existing id keeps the same token key and lastProfile reference.
            profile = Profile.fromManifest(existing?.id ?: UUID.randomUUID().toString(), manifest, user)
            // A replacement keeps the profile's place in the list; a new profile is appended.
            if (existing != null) list[list.indexOf(existing)] = profile else list.add(profile)
        } else {
            // With neither a manifest nor a profile in the target, nothing is saved and the app
            // does not enter the main screen.
            val old = t.profile ?: return
            profile = old.withUser(user)
            // maxOf turns a missing match (-1) into index 0.
            list[maxOf(list.indexOfFirst { it.id == old.id }, 0)] = profile
        }
        // The token is stored under the profile id before the list is saved.
        store.setRefreshToken(profile.id, s(data, "refresh_token"))
        profiles = list
        store.save(list)
        // The session is given the access token and user so enterMain can start the controllers
        // without another request.
        session = Session(store, profile).also {
            it.accessToken = s(data, "access_token")
            it.user = user
        }
        pending = null
        captcha = null
        // Makes enterMain start the DobController for this fresh sign-in.
        askDob = true
        enterMain(profile)
    }

    // -- Profiles --

    fun open(profile: Profile) {
        busy = true
        error = null
        info = null
        viewModelScope.launch { connect(profile) }
    }

    internal fun replaceProfile(p: Profile) {
        profiles = profiles.map { if (it.id == p.id) p else it }
        store.save(profiles)
    }

    internal fun enterMain(profile: Profile) {
        // Every step below needs a session; without one this does nothing.
        val s = session ?: return
        // A server demand for an update leaves the main screen through updateRequired.
        s.onUpdateRequired = { message, url ->
            viewModelScope.launch { updateRequired(message, url) }
        }
        update = null
        current = profile
        store.lastProfile = profile.id
        AppLog.context(profile.apiUrl, profile.username)
        // Old controllers are closed before they are replaced, so their work stops. The web
        // controller is replaced without a close call.
        chat?.close()
        chat = ChatController(viewModelScope, s, chatCallback(this)).also { it.start() }
        web = WebController(viewModelScope, s, webCallback(this)).also {
            it.onClose = { tab = Tab.Chat }
            it.onOpen = webOpenCallback(this)
        }
        messages?.close()
        messages = MessagesController(viewModelScope, s, messagesCallback(this)).also { it.start() }
        questions?.close()
        questions = QuestionsController(viewModelScope, s, questionsCallback(this)).also { it.start() }
        dob?.close()
        dob = if (askDob) DobController(viewModelScope, s, dobCallback(this)).also { it.start() } else null
        askDob = false
        tab = Tab.Chat
        screen = Screen.Main
        // The previous network loop is cancelled so only one runs per session.
        networkJob?.cancel()
        networkJob = viewModelScope.launch { networkLoopBody(s, this@AppViewModel) }
    }

    internal fun sessionEnded() {
        // p is captured before leaveMain clears current; it is needed for the message and the
        // sign-in target.
        val p = current ?: return
        leaveMain()
        info = "Your session ended. Sign in again to ${p.name}."
        openSignIn(p)
    }

    fun signInAgain() {
        leaveMain()
        home()
    }

    internal fun leaveMain() {
        chat?.close(); chat = null
        // Clears the pushed web pages and calls WebController.clearStorage.
        web = null; webStack.clear(); WebController.clearStorage()
        messages?.close(); messages = null
        questions?.close(); questions = null
        dob?.close(); dob = null
        networkJob?.cancel(); networkJob = null
        session = null
        current = null
    }

    fun switchProfile() {
        // Clearing lastProfile makes the next start show the profile list instead of reopening
        // this profile.
        store.lastProfile = null
        leaveMain()
        home()
    }

    internal fun updateRequired(message: String, url: String?) {
        // Ignored when no one is signed in. update is set after home() so the notice shows on the
        // home screen.
        if (current == null) return
        leaveMain()
        home()
        update = UpdateNeeded(message, url)
    }

    fun recheck() {
        val p = current ?: return
        // Questions.dueOnResume decides from the background and current times whether the
        // questions controller gets resumed().
        if (Questions.dueOnResume(backgroundAt, System.currentTimeMillis())) questions?.resumed()
        backgroundAt = 0L
        viewModelScope.launch { recheckBody(p, this@AppViewModel) }
    }

    fun backgrounded() {
        backgroundAt = System.currentTimeMillis()
    }

    fun dismissUpdate() {
        update = null
    }

    fun changeDebugLogs(on: Boolean) {
        // Sets AppLog.debugOn and the observable debugLogs to the same value.
        AppLog.debugOn = on
        debugLogs = on
    }

    fun signOut() {
        // The session is captured before leaveMain clears it. The server sign-out then runs after
        // the screen has already gone home.
        val s = session
        store.lastProfile = null
        leaveMain()
        home()
        s?.let { viewModelScope.launch { it.signOut() } }
    }

    var deleting by mutableStateOf(false)
        internal set

    /** Deletes the signed-in account once the form is ready and no deletion is running. */
    fun deleteAccount(reason: String, note: String, confirm: String, onError: (String) -> Unit) {
        val s = session ?: return
        val profile = current ?: return
        // The deleting flag stops a second submission while one is running.
        if (!AccountDelete.ready(reason, note, confirm) || deleting) return
        deleting = true
        viewModelScope.launch {
            deleteAccount(s, reason, note, confirm, profile, onError)
        }
    }

    // -- Change email --

    internal var emailRequest: String? = null

    /**
     * Filled from the session's cached user when the email tab opens.
     */
    var accountEmail by mutableStateOf<String?>(null)
        internal set
    var accountEmailVerified by mutableStateOf<Boolean?>(null)
        internal set
    var emailPending by mutableStateOf<String?>(null)
        internal set
    var emailMessage by mutableStateOf<String?>(null)
        internal set
    var emailError by mutableStateOf<String?>(null)
        internal set
    var emailBusy by mutableStateOf(false)
        internal set

    fun openChangeEmail() {
        emailPending = null
        emailRequest = null
        emailMessage = null
        emailError = null
        // Cached values are shown at once; the launched work runs only when a session exists.
        accountEmail = session?.user?.let { s(it, "email") }
        accountEmailVerified = bool(session?.user?.get("email_verified"))
        tab = Tab.ChangeEmail
        // Without a session the tab still switches, but nothing is loaded.
        val s = session ?: return
        viewModelScope.launch { openChangeEmail(s) }
    }

    /** Shows why an email change failed. */
    internal fun emailFailed(e: Exception) {
        // A SessionEnded error, an ApiException (described by CodeSignIn.errorText from its
        // status, network flag and server message) and any other exception each get their own
        // message.
        emailError = when (e) {
            is SessionEnded -> "Your session has ended. Sign in again, then change the email."
            is ApiException -> CodeSignIn.errorText(e.status, e.network, e.serverMessage)
            else -> e.message ?: "The email could not be changed. Try again."
        }
    }

    fun emailStart(email: String) {
        val s = session ?: return
        // An invalid address, or a request already running, is ignored without a message.
        if (!EmailChange.valid(email) || emailBusy) return
        emailBusy = true
        emailError = null
        emailMessage = null
        viewModelScope.launch { emailStart(s, email) }
    }

    fun emailVerify(code: String) {
        val s = session ?: return
        val pendingEmail = emailPending ?: return
        // The code must pass the same readiness check as an email sign-in code.
        if (!CodeSignIn.ready(code, CodeSignIn.Channel.EMAIL) || emailBusy) return
        emailBusy = true
        emailError = null
        viewModelScope.launch { emailVerify(s, code, pendingEmail) }
    }

    fun emailCancel() {
        emailPending = null
        emailRequest = null
        emailMessage = null
        emailError = null
    }

    fun remove(profile: Profile) {
        // The server sign-out uses a Session built for the removed profile and is not awaited; the
        // list is saved at once.
        viewModelScope.launch { Session(store, profile).signOut() }
        profiles = profiles.filter { it.id != profile.id }
        store.save(profiles)
        home()
    }

    // -- Web pages, in-WebView navigation --

    fun openWeb(page: WebPage, path: String) {
        val w = web ?: return
        webStack.clear()
        // returnTo remembers the tab to go back to, unless Web is already the current tab.
        if (tab != Tab.Web) w.returnTo = tab
        tab = Tab.Web
        w.open(page, path)
    }

    fun openEntity(id: String) = openWeb(WebPage.Entity, WebPaths.entity(id))

    /** A link opened on a web page pushes another web controller, up to 20; past that the top one navigates. */
    fun pushWeb(path: String) {
        val s = session ?: return
        // The title of the path chooses the page kind: "Explore" and "Claim" have their own pages,
        // and any other path opens as an entity.
        val page = when (WebPaths.stackTitle(path)) {
            "Explore" -> WebPage.Explore
            "Claim" -> WebPage.Claims
            else -> WebPage.Entity
        }
        // At 20 stacked pages a further link does not push: for example, a 21st link navigates the
        // top controller, and the stack stays at 20.
        if (webStack.size >= 20) return webStack.last().open(page, path)
        WebController(viewModelScope, s, pushWebCallback(this)).apply {
            // Closing any pushed page clears the whole stack and returns to the Chat tab.
            onClose = { this@AppViewModel.webStack.clear(); this@AppViewModel.tab = Tab.Chat }
            onOpen = pushWebOpenCallback(this@AppViewModel)
        }.also {
            it.open(page, path)
            webStack.add(it)
        }
    }

    fun popWeb(): Boolean {
        // Returns false when nothing is stacked, so the caller handles back another way.
        if (webStack.isEmpty()) return false
        webStack.removeAt(webStack.lastIndex)
        return true
    }

    override fun onCleared() {
        // Closes the chat and messages controllers when the view model is destroyed.
        chat?.close()
        messages?.close()
    }
}
