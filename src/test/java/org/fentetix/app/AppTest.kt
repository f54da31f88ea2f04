package org.fentetix.app

import android.app.Application
import android.content.Intent
import android.os.Looper
import androidx.compose.ui.test.ComposeTimeoutException
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import androidx.test.platform.app.InstrumentationRegistry
import java.time.Duration
import java.util.UUID
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import kotlinx.coroutines.runBlocking
import org.fentetix.app.data.Http
import org.fentetix.app.data.Profile
import org.fentetix.app.data.ProfileStore
import org.fentetix.app.data.o
import org.fentetix.app.data.obj
import org.fentetix.app.data.s
import org.fentetix.app.ui.AppViewModel
import org.fentetix.app.ui.MainActivity
import org.fentetix.stub.StubServer
import org.junit.After
import org.junit.Rule
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/**
 * Runs the app as its host does: MainActivity under Robolectric against the stand-in server of stubs/.
 * One server per class loader (Networks.LIST_URL and AppLog.URL are read once from its properties).
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp-xhdpi")
abstract class AppTest {
    companion object {
        val server: StubServer by lazy { StubServer().start() }
    }

    init {
        server
        // Robolectric keeps a class loader's statics from test to test; the view-model factory caches the first
        // test's Application in one, which would hand later activities a view model over that test's storage.
        ViewModelProvider.AndroidViewModelFactory::class.java.getDeclaredField("_instance")
            .apply { isAccessible = true }.set(null, null)
    }

    @get:Rule
    val compose = createEmptyComposeRule()

    private var scenario: ActivityScenario<MainActivity>? = null

    val app: Application get() = ApplicationProvider.getApplicationContext()

    /** Starts MainActivity, with [intent] when given (a link opened from outside). */
    fun launch(data: String? = null): ActivityScenario<MainActivity> =
        ActivityScenario.launch<MainActivity>(
            Intent(app, MainActivity::class.java).apply { if (data != null) { action = Intent.ACTION_VIEW; setData(android.net.Uri.parse(data)) } }
        ).also { scenario = it }

    /** The view model of the running activity, as the activity itself holds it. */
    val vm: AppViewModel
        get() {
            lateinit var model: AppViewModel
            scenario!!.onActivity { model = ViewModelProvider(it)[AppViewModel::class.java] }
            return model
        }

    /** Hands a link to the running activity, as a link opened from another app. */
    fun open(link: String) {
        scenario!!.onActivity {
            // As the system delivers a link to the running (singleTask) activity.
            InstrumentationRegistry.getInstrumentation()
                .callActivityOnNewIntent(it, Intent(Intent.ACTION_VIEW, android.net.Uri.parse(link)).setClass(it, MainActivity::class.java))
        }
    }

    @After
    fun finish() {
        scenario?.close()
    }

    /**
     * Moves the paused main looper's clock on by a frame: delayed work (polls, dialogs' frames) runs only
     * when it moves.
     */
    fun tick() = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))

    /** Waits until [text] shows (substring), then returns its node. */
    fun waitFor(text: String, timeout: Long = 30_000): SemanticsNodeInteraction {
        waitUntil(timeout) {
            compose.onAllNodes(hasText(text, substring = true), useUnmergedTree = true).fetchSemanticsNodes().isNotEmpty()
        }
        return compose.onAllNodes(hasText(text, substring = true), useUnmergedTree = true)[0]
    }

    /** Waits until [check] holds, moving the main looper's clock meanwhile. */
    fun waitUntil(timeout: Long = 30_000, check: () -> Boolean) = try {
        compose.waitUntil(timeout) { tick(); check() }
    } catch (e: ComposeTimeoutException) {
        // Says where the app stood, to tell a slow step from a wrong one.
        throw AssertionError(scenario?.let { "screen ${vm.screen}, tab ${vm.tab}, error ${vm.error}, info ${vm.info}, chat ${vm.chat?.error}" }, e)
    }

    fun click(text: String) {
        waitFor(text)
        repeat(5) { tick() }
        compose.onNodeWithText(text).performClick()
    }

    /** From the first screen to the stand-in's sign-in screen, with its captcha loaded. */
    fun openStubSignIn() {
        waitFor("Stub Site")
        compose.runOnIdle { vm.addFrom(server.manifestUrl) }
        waitUntil { vm.screen == org.fentetix.app.ui.Screen.Confirm }
        compose.runOnIdle { vm.confirmAdd() }
        waitUntil { vm.captcha != null }
    }

    /** Opens the side menu from the top bar and picks [item]. */
    fun openDrawer(item: String) {
        waitUntil { compose.onAllNodesWithContentDescription("Menu").fetchSemanticsNodes().isNotEmpty() }
        compose.onAllNodesWithContentDescription("Menu")[0].performClick()
        click(item)
    }

    /**
     * An account [username] that has signed in on this device before: it is created on the server, signed in
     * through the server's own calls, and stored as the last profile with its refresh token, so that the next
     * start reopens it. Returns the user as the server sent it.
     */
    fun signedIn(username: String = "ann" + UUID.randomUUID().toString().take(6), password: String = "secret-pass-1"): JsonObject = runBlocking {
        server.addAccount(username, password, "$username@example.org", name = username.replaceFirstChar { it.uppercase() })
        val manifest = Http.call(server.manifestUrl).data.obj()!!
        val api = manifest.s("api_url")!!
        val captcha = Http.call("$api/getcaptcha").data.obj()!!
        val random = captcha.s("captcha_random")!!
        val data = Http.call(
            "$api/auth/device/login", "POST",
            buildJsonObject {
                put("username", username)
                put("password", password)
                put("captcha", server.captchaText(random)!!)
                put("captcha_random", random)
                put("device_name", "test")
            },
        ).data.obj()!!
        val store = ProfileStore(app)
        val profile = Profile.fromManifest(UUID.randomUUID().toString(), manifest, data.o("user"))
        store.save(store.load() + profile)
        store.setRefreshToken(profile.id, data.s("refresh_token"))
        store.lastProfile = profile.id
        data.o("user")!!
    }
}
