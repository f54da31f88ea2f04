/*
 * Drives the launched app through its web flows: a drawer page whose script bridge hands out
 * tokens and stacks pages, signing out, a session the server has ended, and upload of the app log.
 * Each test prepares an account on the test server, launches the app, then waits on view-model or
 * server state, because page loads, requests and log uploads all finish asynchronously. Page loads
 * are checked through the Robolectric shadow's recorded URL, so no real page is fetched.
 */
package org.fentetix.app

import android.net.Uri
import android.webkit.WebResourceRequest
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.performClick
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import org.fentetix.app.data.AppLog
import org.fentetix.app.data.LogText
import org.fentetix.app.data.ProfileStore
import org.fentetix.app.data.s
import org.fentetix.app.ui.Screen
import org.fentetix.app.ui.Tab
import org.fentetix.app.ui.WebController
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf

/** Web pages with the page bridge, sign out, an ended session, and the app log. */
class WebTest : AppTest() {

    /**
     * Builds a main-frame GET request with a gesture that is not a redirect, so only the URL
     * differs between the two shouldOverrideUrlLoading calls below.
     */
    private fun request(url: String) = object : WebResourceRequest {
        override fun getUrl() = Uri.parse(url)
        override fun isForMainFrame() = true
        override fun isRedirect() = false
        override fun hasGesture() = true
        override fun getMethod() = "GET"
        override fun getRequestHeaders() = emptyMap<String, String>()
    }

    @Test
    fun drawerPageLoadsAndItsBridgeStacksAPageThatBackPops() {
        signedIn()
        launch()
        openDrawer("Explore")
        // The shadow records the URL passed to loadUrl, so this wait ends once the web tab has
        // asked for the site's explore path.
        waitUntil { vm.tab == Tab.Web && vm.web?.view?.let { shadowOf(it).lastLoadedUrl } == server.site + "/webview/explore" }
        val view = vm.web!!.view!!
        // The page starts loading, as a WebView reports it.
        shadowOf(view).webViewClient.onPageStarted(view, view.url, null)
        // A link to the site's own pages loads in place; the same path on another host goes to a system tab.
        assertFalse(shadowOf(view).webViewClient.shouldOverrideUrlLoading(view, request(server.site + "/webview/claims")))
        assertTrue(shadowOf(view).webViewClient.shouldOverrideUrlLoading(view, request("https://other.org/webview/claims")))
        // Fetches the object registered under this script name, cast to the bridge class, so the
        // test calls the bridge directly the way page script would.
        val bridge = shadowOf(view).getJavascriptInterface("KOAppNative") as WebController.Bridge
        val token = bridge.token()
        assertTrue(token.isNotEmpty())
        // A refresh must return a new token, and token() must return that new value afterwards, so
        // the bridge keeps the refreshed token for later calls.
        val fresh = bridge.refresh()
        assertNotEquals(token, fresh)
        assertEquals(fresh, bridge.token())
        assertTrue(bridge.user().contains(vm.current!!.username))
        // Opening a path from the page pushes a page onto webStack (size 1) holding site + path,
        // while the web tab stays where it was.
        bridge.open("/webview/42")
        waitUntil { vm.webStack.size == 1 && vm.webStack[0].view?.let { shadowOf(it).lastLoadedUrl } == server.site + "/webview/42" }
        // The first node described as "Back" pops the stacked page, which empties webStack and
        // leaves the web tab showing.
        compose.onAllNodesWithContentDescription("Back")[0].performClick()
        waitUntil { vm.webStack.isEmpty() && vm.tab == Tab.Web }
    }

    @Test
    fun signOutForgetsTheGrantAndYourPageOpensOutside() {
        signedIn()
        launch()
        openDrawer("Your page")
        // Peeking does not consume the started activity, so the next line can still take it and
        // check that it opens the site root outside the app.
        waitUntil { shadowOf(app).peekNextStartedActivity() != null }
        assertEquals(server.site, shadowOf(app).nextStartedActivity.dataString)
        // The id is read before signing out, so the stored refresh token for this profile can
        // still be looked up afterwards.
        val id = vm.current!!.id
        openDrawer("Sign out")
        // Signing out has to both return to the profile list and call the device logout endpoint
        // before the stored grant is checked.
        waitUntil { vm.screen == Screen.Profiles && "/api/auth/device/logout" in server.paths }
        assertNull(ProfileStore(app).refreshToken(id))
    }

    @Test
    fun anEndedSessionAsksToSignInAgain() {
        val user = signedIn().s("username")!!
        launch()
        waitUntil { vm.screen == Screen.Main }
        // The server ends the user's sessions here, so the next authenticated request, the chat
        // send below, meets an ended session.
        server.endSessions(user)
        compose.runOnIdle { vm.chat!!.input = "hello"; vm.chat!!.send() }
        waitFor("Your session ended. Sign in again to Stub Site.")
        assertEquals(Screen.SignIn, vm.screen)
    }

    @Test
    fun aWarningAndACrashReachTheLogReceiverScrubbed() {
        server.addAccount("lena", "secret-pass-1", "lena@example.org")
        launch()
        openStubSignIn()
        // A wrong password makes the server refuse the sign-in; the captcha answer is read from
        // the server by the captcha's random value. This refusal is the source of the warn-level
        // "signin" entry checked below.
        compose.runOnIdle { vm.signIn("lena", "wrong-pass-1", server.captchaText(vm.captcha!!.random)!!) }
        waitUntil { vm.error != null }
        // The exception goes uncaught on a new thread, and join makes sure that thread has ended
        // before the wait starts looking for the crash entry.
        Thread { throw IllegalStateException("boom password=hunter2") }.apply { start(); join() }
        waitUntil {
            // Each poll flushes pending entries, then gathers the entries of every upload received
            // so far.
            runBlocking { AppLog.flush() }
            val entries = server.appLogs.flatMap { it["entries"]!!.jsonArray }.map { it.jsonObject }
            entries.any { it.s("level") == "warn" && it.s("kind") == "signin" } &&
                entries.any { it.s("kind") == "crash" && it.s("message") == LogText.scrub("java.lang.IllegalStateException: boom password=hunter2") }
        }
        // The raw secret must appear in no upload at all, not only in the crash message, so
        // scrubbing applies to every entry sent.
        assertTrue(server.appLogs.none { "hunter2" in it.toString() })
    }
}
