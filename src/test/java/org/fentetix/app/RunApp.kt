package org.fentetix.app

import android.graphics.Bitmap
import android.os.Looper
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.test.onRoot
import androidx.test.core.view.captureToBitmapAsync
import java.io.File
import java.util.concurrent.TimeUnit
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode

/**
 * The README's start command: MainActivity as its host runs it, against the stand-in server, until the
 * first screen shows the network list; a PNG of that screen is left at target/screenshots/start.png.
 * Not part of the test run (its name is not a test name).
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class RunApp : AppTest() {
    @Test
    fun start() {
        launch()
        waitFor("Stub Site")
        // Compose's captureToImage() never completes under Robolectric, so the window is captured instead.
        val view = (compose.onRoot().fetchSemanticsNode().root as ViewRootForTest).view.rootView
        val future = view.captureToBitmapAsync()
        var shot: Bitmap? = null
        while (shot == null) {
            shadowOf(Looper.getMainLooper()).idle()
            shot = runCatching { future.get(5, TimeUnit.MILLISECONDS) }.getOrNull()
        }
        val file = File(System.getProperty("fentetix.screenshots") ?: "target/screenshots", "start.png")
        file.parentFile!!.mkdirs()
        file.outputStream().use { shot.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("First screen: $file")
    }
}
