/*
 * Requests a captcha from the sign-in target's server, decodes its base64 image into a bitmap and
 * stores it with its random token on the view model; an ApiException becomes the view model's
 * error message instead.
 */
package org.fentetix.app.ui

import android.graphics.BitmapFactory
import android.util.Base64
import androidx.compose.ui.graphics.asImageBitmap
import org.fentetix.app.data.ApiException
import org.fentetix.app.data.Http
import org.fentetix.app.data.obj
import org.fentetix.app.data.s

/** Fetch a fresh captcha challenge.  */
internal suspend fun AppViewModel.loadCaptcha(target: AppViewModel.SignInTarget) {
    try {
        val data = Http.call("${target.apiUrl}/getcaptcha").data.obj()
        val base64 = data?.s("image") ?: ""
        val bytes = Base64.decode(base64, Base64.DEFAULT)
        // BitmapFactory returns null for bytes it cannot decode, so an unreadable image leaves the
        // captcha image null rather than failing.
        val image = BitmapFactory.decodeByteArray(bytes, 0, bytes.size)?.asImageBitmap()
        val captcha = AppViewModel.Captcha(image = image, random = data?.s("captcha_random") ?: "")
        this.captcha = captcha
    } catch (e: ApiException) {
        error = e.message
    }
}
