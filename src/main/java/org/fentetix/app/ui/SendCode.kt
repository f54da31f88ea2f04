package org.fentetix.app.ui

import org.fentetix.app.data.ApiException
import org.fentetix.app.data.AppLog
import org.fentetix.app.data.CodeSignIn
import org.fentetix.app.data.Http
import org.fentetix.app.data.PasswordReset
import org.fentetix.app.data.bool
import org.fentetix.app.data.obj
import org.fentetix.app.data.s

// Asks the server to send a one-time code, for sign-in or for a password reset.
// The server reports which channel it used; the requested one is the fallback.
internal suspend fun sendCode(
    forReset: Boolean,
    identifier: String,
    channel: CodeSignIn.Channel,
    captchaText: String,
    vm: AppViewModel,
    target: AppViewModel.SignInTarget,
) {
    try {
        val result = Http.call(
            target.apiUrl + "/auth/login/code",
            "POST",
            (if (forReset) PasswordReset.sendBody(identifier, channel, captchaText, vm.captcha?.random ?: "")
                else CodeSignIn.sendBody(identifier, channel, captchaText, vm.captcha?.random ?: "")),
        )
        val body = result.data.obj()
        val reported = body?.s("channel")
        // The server's reported channel wins; a missing or unknown value keeps the requested one.
        vm.codeChannel = if (reported == "mobile") CodeSignIn.Channel.MOBILE else if (reported == "email") CodeSignIn.Channel.EMAIL else channel
        // In test mode the code is not really sent; the notice says so.
        val testMode = bool(body?.get("test_mode")) == true || body?.s("via") == "test"
        // Built after codeChannel is set, so the notice uses the channel actually reported.
        vm.codeMessage = CodeSignIn.sentNotice(body?.s("message"), testMode, vm.codeChannel)
        vm.codeRequest = body?.s("request_id")
    } catch (e: ApiException) {
        AppLog.warn("signin", "Sign-in step failed: ${e.message ?: ""}", status = e.status)
        if (e.status == 426) {
            vm.update = AppViewModel.UpdateNeeded(
                e.message ?: "Update the app.",
                e.updateUrl,
            )
        } else {
            // 426 is handled above; every other failure gets a message from status, network flag
            // and server text, plus a new captcha.
            vm.error = CodeSignIn.errorText(e.status, e.network, e.serverMessage)
            vm.loadCaptcha()
        }
    } finally {
        vm.busy = false
    }
}
