package org.fentetix.app

import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.swipeRight
import org.fentetix.app.data.s
import org.fentetix.app.ui.Tab
import org.junit.Assert.assertEquals
import org.junit.Test

/** The messages, their badges, reading them and opening an alert's page. */
class MessagesTest : AppTest() {
    private val claim = "/webview/claims/0123456789abcdef01234567"

    /** The bell's badge text, or "" when it shows none. */
    private fun bellBadge(): String {
        val node = compose.onNode(hasContentDescription("Messages")).fetchSemanticsNode()
        return node.config.getOrNull(SemanticsProperties.Text).orEmpty().joinToString("") { it.text }
    }

    private fun waitShown(text: String) = waitUntil {
        runCatching { compose.onNode(hasText(text)).assertIsDisplayed() }.isSuccess
    }

    private fun reads(id: String) = server.paths.count { it == "/api/messages/$id/read" }

    @Test
    fun newMessagesShowOnTheBellAndOpenedOnesAreRead() {
        val name = signedIn().s("username")!!
        launch()
        waitUntil { vm.messages != null }
        val note = server.postMessage(name, "Your page was updated")
        val alert = server.postMessage(name, "A claim waits for you", alert = true, link = claim, type = "claim")

        // Opening the drawer refreshes: its Messages item shows the two unread; Search leads to a page
        // whose top bar has the bell (the web page's bell, so the test doesn't rest on the chat screen).
        compose.onRoot().performTouchInput { swipeRight() }
        waitShown("Search")
        waitUntil { compose.onAllNodes(hasText("Messages") and hasText("2")).fetchSemanticsNodes().isNotEmpty() }
        compose.onNode(hasText("Search")).performClick()
        waitUntil { runCatching { bellBadge() == "2" }.getOrDefault(false) }

        compose.onNode(hasContentDescription("Messages")).performClick()
        waitShown("Your page was updated")
        waitShown("A claim waits for you")
        compose.onNode(hasText("Your page was updated")).performClick()
        waitUntil { reads(note) == 1 }
        assertEquals(1, vm.messages!!.unread)
        // Opened again it is already read: no second POST, and the other one still counts.
        compose.onNode(hasText("Your page was updated")).performClick()
        compose.waitForIdle()
        assertEquals(1, vm.messages!!.unread)

        // The alert opens its claim page, and is read too.
        compose.onNode(hasText("A claim waits for you")).performClick()
        waitUntil { vm.tab == Tab.Web && vm.web!!.path == claim }
        waitUntil { reads(alert) == 1 }
        waitUntil { runCatching { bellBadge() == "" }.getOrDefault(false) }

        // A refresh (the drawer again, from the page's menu) brings the server's count: none left.
        val loads = server.paths.count { it == "/api/messages" }
        compose.onNode(hasContentDescription("Menu")).performClick()
        waitUntil { server.paths.count { it == "/api/messages" } > loads }
        compose.waitForIdle()
        assertEquals("", bellBadge())
        assertEquals(0, vm.messages!!.unread)
        assertEquals(1, reads(note))
    }
}
