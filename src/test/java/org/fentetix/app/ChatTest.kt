package org.fentetix.app

import android.app.Activity
import android.content.Intent
import android.net.Uri
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isPopup
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ActivityScenario
import java.io.File
import java.util.Base64
import org.fentetix.app.ui.MainActivity
import org.fentetix.app.ui.Tab
import org.junit.Assert.assertEquals
import org.junit.Test
import org.robolectric.Shadows.shadowOf

/** The chat screen against the stand-in's chat, as a signed-in user runs it. */
class ChatTest : AppTest() {

    /** Types [text] into the message field and sends it. */
    private fun say(text: String) {
        waitFor("Message")
        // onNode needs exactly one match, so this relies on the message field being the only
        // editable field on screen.
        compose.onNode(hasSetTextAction()).performTextInput(text)
        compose.onNodeWithContentDescription("Send").performClick()
    }

    /** Picks [item] in the sessions menu and waits until the menu has closed. */
    private fun fromSessions(item: String) {
        compose.onNodeWithContentDescription("Chats").performClick()
        click(item)
        // Returning only once no popup is left keeps the next lookup from finding nodes of the
        // closing menu.
        waitUntil { compose.onAllNodes(isPopup()).fetchSemanticsNodes().isEmpty() }
    }

    private lateinit var activity: ActivityScenario<MainActivity>

    private fun start() {
        // This must come before launch(), so that the first start finds the stored last profile
        // and reopens it.
        signedIn()
        activity = launch()
    }

    @Test
    fun sendsAndSwitchesSessions() {
        start()
        say("hello there")
        waitFor("You said: hello there")
        // A new chat is empty; the first one comes back from the session list.
        fromSessions("New chat")
        // No "You said" text left shows that the new session carries no turns from the first one.
        waitUntil { compose.onAllNodes(hasText("You said", substring = true)).fetchSemanticsNodes().isEmpty() }
        // The first session is listed under its first message's text.
        fromSessions("hello there")
        waitFor("You said: hello there")
    }

    @Test
    fun slowAskIsPolledToItsEnd() {
        start()
        say("slow question")
        // The 202 answer's progress shows while the turn is polled.
        waitFor("Thinking…")
        waitFor("You said: slow question")
    }

    @Test
    fun failedSendIsRetried() {
        start()
        // Setting this to one makes the first send fail, so the Retry that follows reaches the
        // server and succeeds.
        server.failAsks = 1
        say("first try")
        waitFor("Not sent")
        click("Retry")
        waitFor("You said: first try")
    }

    @Test
    fun planWithGenderIsConfirmed() {
        start()
        say("add Alice")
        waitFor("Add person (Alice)")
        click("Female")
        click("Confirm")
        waitFor("Added Alice (female).")
    }

    @Test
    fun photoIsSentAndShown() {
        start()
        waitFor("Message")
        val png = File(app.cacheDir, "dot.png")
        // The file in the cache dir gives the picker's result a file URI to hand back.
        png.writeBytes(Base64.getDecoder().decode(PNG))
        compose.onNodeWithContentDescription("Send a photo").performClick()
        activity.onActivity { a ->
            val asked = shadowOf(a).peekNextStartedActivityForResult()
            assertEquals(Intent.ACTION_GET_CONTENT, asked.intent.action)
            // This returns the picked file as the system picker would, so no real picker runs.
            shadowOf(a).receiveResult(asked.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(png)))
        }
        // The reply's byte count must equal png.length(), which shows the whole file reached the
        // server.
        waitFor("I got your photo (${png.length()} bytes)")
        // The photo is loaded and shown; a tap opens its link outside the app.
        waitUntil { compose.onAllNodes(hasContentDescription("Photo")).fetchSemanticsNodes().isNotEmpty() }
        compose.onNodeWithContentDescription("Photo").performClick()
        waitUntil {
            var seen = false
            activity.onActivity { a ->
                generateSequence { shadowOf(a).nextStartedActivity }.forEach {
                    if (it.action == Intent.ACTION_VIEW && it.dataString.orEmpty().contains("sig=")) seen = true
                }
            }
            seen
        }
    }

    @Test
    fun personCardOpensTheEntity() {
        start()
        say("who is Bob")
        waitFor("A person in Stub Site.")
        waitFor("Network: Stub Site")
        compose.onNodeWithText("Bob").performClick()
        // Tapping the name on the person card switches to the Web tab.
        waitUntil { vm.tab == Tab.Web }
    }

    companion object {
        /** A 1×1 PNG. */
        const val PNG = "iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAYAAAAfFcSJAAAADUlEQVR42mNkYPhfDwAChwGA60e6kgAAAABJRU5ErkJggg=="
    }
}
