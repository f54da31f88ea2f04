package org.fentetix.app

import android.Manifest
import android.media.AudioRecord
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTouchInput
import org.junit.Before
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowAudioRecord

/** Push-to-talk and live voice over the stand-in's voice WebSocket, with mute and stop. */
class VoiceTest : AppTest() {

    @Before
    fun microphone() {
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO)
        // The mic gives 100 ms of silence per read, paced like a real one (the default source never
        // waits, so the mic thread would spin).
        ShadowAudioRecord.setSourceProvider {
            object : ShadowAudioRecord.AudioRecordSource {
                override fun readInByteArray(audioData: ByteArray, offsetInBytes: Int, sizeInBytes: Int, isBlocking: Boolean): Int {
                    Thread.sleep(100)
                    val n = minOf(sizeInBytes, 3200)
                    audioData.fill(0, offsetInBytes, offsetInBytes + n)
                    return n
                }
            }
        }
        signedIn()
        launch()
    }

    private fun gone(text: String) = waitUntil {
        compose.onAllNodes(hasText(text, substring = true) or hasContentDescription(text), useUnmergedTree = true)
            .fetchSemanticsNodes().isEmpty()
    }

    /** Lets [ms] of real time pass while the app keeps running. */
    private fun pass(ms: Long) {
        val end = System.currentTimeMillis() + ms
        waitUntil { System.currentTimeMillis() >= end }
    }

    @Test
    fun pushToTalk() {
        waitFor("Message")
        val mic = compose.onNodeWithContentDescription("Hold to talk")
        mic.performTouchInput { down(center) }
        waitFor("Hold the microphone and speak")
        // Some 100 ms frames of the held mic reach the server before the release.
        pass(800)
        mic.performTouchInput { up() }
        // The transcript, then the reply turn for it.
        waitFor("s of audio)")
        waitFor("You said: (")
        compose.onNodeWithContentDescription("Mute spoken answers").performClick()
        compose.onNodeWithContentDescription("Turn spoken answers on").performClick()
        compose.onNodeWithContentDescription("Mute spoken answers").assertExists()
        compose.onNodeWithContentDescription("Stop voice").performClick()
        gone("Stop voice")
    }

    /** A microphone that another app holds: the recorder never initializes. */
    @Implements(AudioRecord::class)
    class HeldMicrophone {
        @Implementation
        fun getState(): Int = AudioRecord.STATE_UNINITIALIZED
    }

    @Test
    @Config(shadows = [HeldMicrophone::class])
    fun aHeldMicrophoneEndsLiveVoiceAndSaysWhy() {
        waitFor("Message")
        compose.onNodeWithContentDescription("Live voice").performClick()
        waitFor("The microphone is not available.")
        gone("LIVE")
    }

    @Test
    fun liveUntilStopped() {
        waitFor("Message")
        compose.onNodeWithContentDescription("Live voice").performClick()
        waitFor("LIVE")
        waitFor("Listening…")
        // Live speech turns into turns on its own.
        waitFor("You said: (")
        compose.onNodeWithContentDescription("Mute spoken answers").performClick()
        waitFor("Spoken answers are muted")
        click("Stop")
        gone("LIVE")
        waitFor("Message")
    }
}
