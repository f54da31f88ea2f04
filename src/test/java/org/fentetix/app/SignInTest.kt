package org.fentetix.app

import android.content.Intent
import android.net.Uri
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.lifecycle.ViewModelProvider
import androidx.test.platform.app.InstrumentationRegistry
import androidx.test.runner.lifecycle.ActivityLifecycleMonitorRegistry
import androidx.test.runner.lifecycle.Stage
import java.util.UUID
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import okhttp3.OkHttpClient
import okhttp3.Request
import org.fentetix.app.data.ApiException
import org.fentetix.app.data.AppLog
import org.fentetix.app.data.Http
import org.fentetix.app.data.ProfileStore
import org.fentetix.app.data.SignUpMobile
import org.fentetix.app.data.s
import org.fentetix.app.ui.LogoCache
import org.fentetix.app.ui.MainActivity
import org.fentetix.app.ui.Screen
import org.junit.After
import org.junit.Before
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf

/** The sign-in side of the app, run from MainActivity against the stand-in server. */
class SignInTest : AppTest() {

    /**
     * ViewModelProvider.AndroidViewModelFactory keeps its first instance, and with it the first test's
     * Application, in a static field; each test's activity must get a view model of its own Application.
     */
    @Before
    fun freshViewModelFactory() {
        ViewModelProvider.AndroidViewModelFactory::class.java.getDeclaredField("_instance")
            .apply { isAccessible = true }.set(null, null)
    }

    @After
    fun resetKnobs() {
        server.networksFail = false
        server.requireAppVersion = null
    }

    // -- Start and the network list --

    @Test
    fun startWithoutProfilesShowsTheNetworkList() {
        launch()
        waitFor("Stub Site")
        waitFor("Alpha Network")
        assertEquals(Screen.Welcome, vm.screen)
    }

    @Test
    fun aLogoLoadCancelledOffScreenStillLoadsLater() = runBlocking {
        val url = server.site + "/logo.png?off-screen"
        this.launch { cancel(); LogoCache.load(url) }.join()
        assertNotNull(LogoCache.load(url))
    }

    @Test
    fun searchFiltersTheListAndPickingOpensConfirm() {
        launch()
        waitFor("Stub Site")
        type("Search networks", "alpha grou")
        waitUntil { !shows("Stub Site") }
        assertTrue(shows("Alpha Network"))
        assertFalse(shows("Beta Network"))
        compose.onNode(hasSetTextAction() and hasText("Search networks")).performTextReplacement("stub")
        press("Stub Site")
        waitFor("Add this server?")
        assertEquals(server.manifestUrl, vm.pending!!.url)
        press("Confirm")
        waitFor("Forgot your password?")
    }

    @Test
    fun aFailedListShowsItsErrorAndRetryLoadsIt() {
        server.networksFail = true
        launch()
        waitFor("could not be loaded")
        server.networksFail = false
        press("Retry")
        waitFor("Stub Site")
        assertFalse(shows("could not be loaded"))
    }

    // -- Adding a server by address --

    @Test
    fun addByAddressOpensConfirmAndAnEmptyAddressIsRefused() {
        launch()
        press("Add a server by address")
        press("Connect")
        waitFor("Type the server's domain")
        type("Server address", server.manifestUrl)
        press("Connect")
        waitFor("Add this server?")
        assertTrue(vm.pending!!.check.problems.isEmpty())
        press("Confirm")
        waitFor("Forgot your password?")
        // An address that does not parse fails as an invalid one.
        val e = assertThrows(ApiException::class.java) { runBlocking { Http.call("not an address") } }
        assertEquals("This server address is not valid.", e.message)
    }

    // -- Signing in --

    @Test
    fun passwordSignInWithCaptchaAndAWrongCaptchaShowsTheServersMessage() {
        val name = account()
        toSignIn()
        type("Username, email or mobile", name)
        type("Password", PASSWORD)
        val first = shownCaptcha()
        type("Captcha", "WRONG")
        press("Sign in")
        waitFor("The captcha is wrong")
        type("Captcha", captcha(after = first))
        press("Sign in")
        signedInAs(name)
    }

    @Test
    fun codeSignInByEmail() {
        val name = account()
        toSignIn()
        type("Username, email or mobile", "$name@example.org")
        type("Captcha", captcha())
        press("Email me a sign-in code instead")
        waitFor("6-digit code")
        type("6-digit code", server.lastCode("$name@example.org"))
        press("Sign in with this code")
        signedInAs(name)
    }

    @Test
    fun resetByCodeThenSignInWithTheNewPassword() {
        val name = account()
        toSignIn()
        val first = shownCaptcha()
        press("Forgot your password?")
        type("Email or mobile", "$name@example.org")
        type("Captcha", captcha(after = first))
        press("Send a reset code")
        waitFor("New password")
        type("6-digit code", server.lastCode("$name@example.org"))
        type("New password", "new-pass-22")
        type("Repeat the new password", "new-pass-22")
        press("Set the password and sign in")
        signedInAs(name)
        // Signed out, the profile asks to sign in again, where the new password works.
        vm.signOut()
        press("Signed in as", substring = true)
        waitFor("Sign in again to")
        type("Password", "new-pass-22")
        type("Captcha", captcha())
        press("Sign in")
        signedInAs(name)
    }

    @Test
    fun googleSignInOpensTheProviderAndTheReturnedLinkFinishesIt() {
        toSignIn()
        press("Continue with Google")
        val provider = opened()
        val browser = OkHttpClient.Builder().followRedirects(false).followSslRedirects(false).build()
        val link = browser.newCall(Request.Builder().url(provider).build()).execute().use { it.header("Location")!! }
        assertTrue(link, link.startsWith("koapp://signin"))
        returnToApp(link)
        signedInAs("google.user")
    }

    // -- Registration --

    @Test
    fun registrationWithMobileCodesAndResend() {
        val name = register()
        val mobileCode = server.lastCode(MOBILE)
        press("Send the mobile code again")
        waitFor("A new mobile code is on its way.")
        assertNotEquals(mobileCode, server.lastCode(MOBILE))
        type("Email code", server.lastCode("$name@example.org"))
        type(SignUpMobile.label("whatsapp"), server.lastCode(MOBILE))
        press("Verify and sign in")
        signedInAs(name)
        assertTrue(server.account(name)!!.mobileVerified)
    }

    @Test
    fun registrationVerifyingTheMobileLater() {
        val name = register()
        press(SignUpMobile.LATER)
        waitUntil { !shows(SignUpMobile.label("whatsapp")) }
        type("Email code", server.lastCode("$name@example.org"))
        press("Verify and sign in")
        signedInAs(name)
        assertFalse(server.account(name)!!.mobileVerified)
    }

    // -- Profiles --

    @Test
    fun aStoredProfileWithRefreshTokenReopensAtStart() {
        val user = signedIn()
        launch()
        waitUntil { vm.screen == Screen.Main }
        assertEquals(user.s("username"), vm.current!!.username)
    }

    @Test
    fun removingAProfileForgetsIt() {
        signedIn()
        ProfileStore(app).lastProfile = null
        launch()
        waitFor("Signed in as")
        compose.onNode(hasContentDescription("Remove", substring = true)).performClick()
        press("Remove")
        waitFor("Choose your network")
        assertTrue(vm.profiles.isEmpty())
        assertTrue(ProfileStore(app).load().isEmpty())
    }

    @Test
    fun aTooOldAppGetsTheUpdatePrompt() {
        signedIn()
        // A server that turns this version away (426); min_app_version in the manifest is not read,
        // see Links.compareVersions.
        server.requireAppVersion = "9.0.0"
        launch()
        waitUntil { vm.update != null }
        press("Update")
        assertEquals("${server.site}/download", opened())
        waitUntil { vm.update == null }
    }

    @Test
    fun theDebugLogsSwitchTurnsDebugLogsOn() {
        launch()
        waitFor("Debug logs")
        // AppLog keeps the setting of the first test's start, so the switch flips whatever it shows.
        val before = vm.debugLogs
        compose.onNode(isToggleable()).performScrollTo().performClick()
        waitUntil { vm.debugLogs != before }
        assertEquals(!before, AppLog.debugOn)
    }

    // -- Shared steps --

    private companion object {
        const val PASSWORD = "secret-pass-1"
        const val MOBILE = "+44 7700 900123"
    }

    /** A fresh account on the stand-in; returns its username (its email is username@example.org). */
    private fun account(): String {
        val name = "ann" + UUID.randomUUID().toString().take(6)
        server.addAccount(name, PASSWORD, "$name@example.org")
        return name
    }

    /** Starts the app, picks the stand-in from the list and confirms it: the sign-in screen. */
    private fun toSignIn() {
        launch()
        press("Stub Site")
        press("Confirm")
        waitFor("Forgot your password?")
    }

    /** Fills in and sends the registration form with a mobile number; the code step shows. Returns the username. */
    private fun register(): String {
        val name = "reg" + UUID.randomUUID().toString().take(6)
        toSignIn()
        press("Create an account")
        type("Name", "Reg User")
        type("Username", name)
        type("Email", "$name@example.org")
        type("Mobile (optional)", MOBILE)
        type("Password", PASSWORD)
        press("I only know the year")
        type("Year of birth", "1990")
        // Consent is given in the terms dialog.
        compose.onNode(hasText("I have read and agree", substring = true)).performScrollTo().performClick()
        press("Agree")
        type("Captcha", captcha())
        press("Create account")
        waitFor("We sent a 6-digit code to $name@example.org")
        return name
    }

    /** The random of the captcha on show, once one is loaded. */
    private fun shownCaptcha(): String {
        waitUntil { vm.captcha != null }
        return vm.captcha!!.random
    }

    /** The answer to the captcha on show, once there is one other than the one of random [after]. */
    private fun captcha(after: String? = null): String {
        waitUntil { vm.captcha.let { it != null && it.random != after } }
        return server.captchaText(vm.captcha!!.random)!!
    }

    /** Types [text] into the field labelled [label]. */
    private fun type(label: String, text: String) {
        waitFor(label)
        compose.onNode(hasSetTextAction() and hasText(label)).performScrollTo().performTextInput(text)
    }

    /** Clicks the clickable element showing [text]. */
    private fun press(text: String, substring: Boolean = false) {
        val node = hasClickAction() and hasText(text, substring = substring)
        waitUntil { compose.onAllNodes(node).fetchSemanticsNodes().isNotEmpty() }
        compose.onAllNodes(node)[0].inView().performClick()
    }

    /** Scrolls the node into view when it sits in a scrolling screen (dialogs have none). */
    private fun SemanticsNodeInteraction.inView() = apply { runCatching { performScrollTo() } }

    private fun shows(text: String) =
        compose.onAllNodes(hasText(text, substring = true), useUnmergedTree = true).fetchSemanticsNodes().isNotEmpty()

    /** Waits for the signed-in shell with [username]'s profile. */
    private fun signedInAs(username: String) {
        waitUntil { vm.screen == Screen.Main }
        assertEquals(username, vm.current!!.username)
    }

    /**
     * Hands [link] to the running MainActivity as the system does for its singleTask activity (onNewIntent).
     * AppTest.open only records a started activity under Robolectric, which never reaches the app.
     */
    private fun returnToApp(link: String) {
        val activity = ActivityLifecycleMonitorRegistry.getInstance().getActivitiesInStage(Stage.RESUMED).single()
        InstrumentationRegistry.getInstrumentation()
            .callActivityOnNewIntent(activity, Intent(Intent.ACTION_VIEW, Uri.parse(link)).setClass(activity, MainActivity::class.java))
    }

    /** The address the app last opened outside itself. */
    private fun opened(): String {
        var url: String? = null
        waitUntil {
            val intent = shadowOf(app).nextStartedActivity
            if (intent?.action == Intent.ACTION_VIEW && intent.dataString?.startsWith("https://") == true) url = intent.dataString
            url != null
        }
        return url!!
    }
}
