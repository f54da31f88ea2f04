package org.fentetix.app.ui

import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import org.fentetix.app.data.ApiException
import org.fentetix.app.data.Http
import org.fentetix.app.data.obj

// Signs in with username (or email) and password, answering the captcha. A captcha is good
// once, so every failure fetches a new one.
internal suspend fun signInBody(
    target: AppViewModel.SignInTarget,
    vm: AppViewModel,
    username: String,
    password: String,
    captchaText: String,
) {
    try {
        val result = Http.call(
            target.apiUrl + "/auth/device/login",
            "POST",
            buildJsonObject {
                put("username", username.trim())
                // The password is sent exactly as typed.
                put("password", password)
                put("captcha", captchaText.trim())
                put("captcha_random", vm.captcha?.random ?: "")
                put("device_name", vm.deviceName())
            },
        )
        vm.finishSignIn(result.data.obj() ?: throw ApiException(0, "Sign-in failed"))
    } catch (e: ApiException) {
        vm.signInFailed(e)
        if (e.status != 426) vm.loadCaptcha()
    } finally {
        vm.busy = false
    }
}
