package org.fentetix.app.ui

import android.view.View
import androidx.compose.runtime.DisposableEffectResult
import androidx.core.view.WindowInsetsControllerCompat

/** Undoes what the live screen set while shown: lets the screen sleep again and, when known,
 *  restores the light or dark system bar appearance it had before. */
class LiveScreenDisposableEffect(
    private val view: View,
    private val insets: WindowInsetsControllerCompat?,
    private val lightBefore: Boolean?,
) : DisposableEffectResult {
    override fun dispose() {
        view.keepScreenOn = false
        // Without a controller or a recorded earlier appearance, the bars are left as they are
        // rather than guessed.
        if (insets != null && lightBefore != null) {
            insets.isAppearanceLightStatusBars = lightBefore
            insets.isAppearanceLightNavigationBars = lightBefore
        }
    }
}
