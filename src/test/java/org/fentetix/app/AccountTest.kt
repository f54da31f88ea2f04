/*
 * Each test drives the app's Compose UI against the fake server held in server, then checks both
 * the server's records and the view model. Most tests create a signed-in account with signedIn()
 * before launch(). The date-of-birth test instead signs in through the stub sign-in screen. Waits
 * poll with waitFor or waitUntil rather than asserting at once, because server calls finish
 * asynchronously.
 */
package org.fentetix.app

import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isEnabled
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.lifecycle.Lifecycle
import java.time.Duration
import java.time.LocalDate
import java.time.format.DateTimeFormatter
import java.util.Locale
import org.fentetix.app.data.DateOfBirth
import org.fentetix.app.data.ProfileStore
import org.fentetix.app.data.s
import org.fentetix.app.ui.AppViewModel
import org.fentetix.app.ui.Screen
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

/** Standing questions, date of birth, change of email and account deletion. */
class AccountTest : AppTest() {

    /**
     * Answers one question and removes another. It then sends the app to the background long
     * enough that resuming asks again, showing a question added while it was away.
     */
    @Test
    fun questionsAreAnsweredRemovedAndAskedAgainAfterTheAppWasAway() {
        val user = signedIn().s("username")!!
        val answered = server.addQuestion(user, "Is Bob your brother?", listOf("yes", "no"))
        val removed = server.addQuestion(user, "Is Eve your sister?", listOf("yes", "no"))
        val scenario = launch()
        waitFor("A few of your standing questions")
        // Bob's question is expected to be the first shown, so the first "yes" answers it, as the
        // server check below confirms.
        compose.onAllNodesWithText("yes")[0].performClick()
        click("Fold this in")
        waitUntil { server.answers.contains(answered to "yes") }
        waitUntil { compose.onAllNodesWithText("Is Bob your brother?").fetchSemanticsNodes().isEmpty() }
        click("remove")
        // Removing the last open question must close the questions sheet as well as record the
        // removal on the server.
        waitUntil { removed in server.removedQuestions && vm.questions?.open == false }

        server.addQuestion(user, "Is Dan your cousin?", listOf("yes", "no"))
        // Moving to CREATED and back to RESUMED runs the app's stop and resume, and the question
        // added just before must appear afterward.
        scenario.moveToState(Lifecycle.State.CREATED)
        // Six minutes away: the stop's time stamp is moved back, as the wall clock can't be.
        AppViewModel::class.java.getDeclaredField("backgroundAt").apply { isAccessible = true }
            .let { it.setLong(vm, it.getLong(vm) - Duration.ofMinutes(6).toMillis()) }
        scenario.moveToState(Lifecycle.State.RESUMED)
        waitFor("Is Dan your cousin?")
        click("later")
        // "later" closes the sheet, and no server answer is awaited for it.
        waitUntil { vm.questions?.open == false }
    }

    @Test
    fun dateOfBirthIsAskedAfterSignInCheckedAndSaved() {
        // This makes the fake server ask for a date of birth after sign-in.
        server.askDob = true
        server.addAccount("dora", "secret-pass-1", "dora@example.org")
        launch()
        openStubSignIn()
        // The captcha answer is read from the fake server by the captcha's random value, so the
        // sign-in passes the captcha check.
        compose.runOnIdle { vm.signIn("dora", "secret-pass-1", server.captchaText(vm.captcha!!.random)!!) }
        waitFor("Your date of birth")
        // Saving before any date is chosen must show DateOfBirth.REQUIRED and keep the form open.
        click("Save")
        waitFor(DateOfBirth.REQUIRED)
        compose.onNode(hasText("Choose your date of birth", substring = true)).performClick()
        // The picker opens on the month thirty years back.
        val born = LocalDate.now().minusYears(30).withDayOfMonth(15)
        // The day is matched in the picker by its full English "month day, year" label and must
        // also be clickable.
        val day = hasText(born.format(DateTimeFormatter.ofPattern("MMMM d, yyyy", Locale.ENGLISH)), substring = true) and hasClickAction()
        waitUntil { compose.onAllNodes(day).fetchSemanticsNodes().isNotEmpty() }
        compose.onAllNodes(day)[0].performClick()
        waitUntil { compose.onAllNodes(hasText("OK") and isEnabled()).fetchSemanticsNodes().isNotEmpty() }
        click("OK")
        // After OK, the form shows the date in "day month year" form.
        waitFor(born.format(DateTimeFormatter.ofPattern("d MMMM yyyy", Locale.ENGLISH)))
        click("Save")
        // The server stores the date as LocalDate's ISO text.
        waitUntil { server.account("dora")!!.dob == born.toString() && vm.dob?.open == false }
    }

    @Test
    fun emailIsChangedWithTheCodeSentToTheNewAddress() {
        val user = signedIn().s("username")!!
        launch()
        openDrawer("Change email")
        waitFor("$user@example.org")
        compose.onNode(hasSetTextAction()).performTextInput("new-$user@example.org")
        click("Send code")
        waitFor("Code sent to new-$user@example.org")
        // A wrong code goes first. It must set emailError and leave the server's email unchanged.
        compose.onNode(hasSetTextAction()).performTextInput("000000")
        click("Verify and change")
        waitUntil { vm.emailError != null }
        assertEquals("$user@example.org", server.account(user)!!.email)
        // Replacement, not input, overwrites the wrong code with the one the server last sent to
        // the new address.
        compose.onNode(hasSetTextAction()).performTextReplacement(server.lastCode("new-$user@example.org"))
        click("Verify and change")
        waitFor("Your account email is now new-$user@example.org.")
        assertEquals("new-$user@example.org", server.account(user)!!.email)
    }

    @Test
    fun accountIsDeletedOnlyOnceAReasonAndDeleteAreGiven() {
        val user = signedIn().s("username")!!
        launch()
        openDrawer("Delete account")
        waitFor("Why are you leaving?")
        val button = hasText("Delete my account") and isEnabled()
        click("Privacy concerns")
        // A reason alone leaves the delete button disabled.
        assertTrue(compose.onAllNodes(button).fetchSemanticsNodes().isEmpty())
        // The typed DELETE goes into the second text field on the screen.
        compose.onAllNodes(hasSetTextAction())[1].performTextInput("DELETE")
        compose.onNodeWithText("Delete my account").performClick()
        waitUntil { server.account(user)!!.deleted && vm.screen == Screen.Welcome }
        // The saved profiles on the device are read directly, so this checks storage and not only
        // the view model's list.
        assertTrue(ProfileStore(app).load().isEmpty())
        assertFalse(vm.profiles.any { it.username == user })
    }
}
