package org.fentetix.app.ui

import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import org.fentetix.app.data.ApiException
import org.fentetix.app.data.AppAuth
import org.fentetix.app.data.AppLog
import org.fentetix.app.data.Http
import org.fentetix.app.data.obj

// Exchanges a pairing code for this device's tokens and finishes sign-in. The code of a
// returned Google sign-in is sent with the verifier of the Google start.
internal suspend fun pairSignInBody(
    target: AppViewModel.SignInTarget,
    vm: AppViewModel,
    code: String,
    verifier: String? = null,
) {
    try {
        val result = Http.call(
            target.apiUrl + "/auth/device/pair",
            "POST",
            buildJsonObject {
                put("pair", code)
                verifier?.let { put("code_verifier", it) }
                put("device_name", vm.deviceName())
            },
        )
        vm.finishSignIn(result.data.obj() ?: throw ApiException(0, "Sign-in failed"))
    } catch (e: ApiException) {
        vm.signInFailed(e)
    } finally {
        vm.busy = false
    }
}

internal suspend fun finishGoogleBody(
    target: AppViewModel.SignInTarget,
    vm: AppViewModel,
    link: AppAuth.SignInLink,
    verifier: String,
) = pairSignInBody(target, vm, link.pair, verifier)

/** A failed sign-in step: 426 shows the update prompt, anything else its message. */
internal fun AppViewModel.signInFailed(e: ApiException) {
    AppLog.warn("signin", "Sign-in step failed: ${e.message ?: ""}", status = e.status)
    if (e.status == 426) update = AppViewModel.UpdateNeeded(e.message ?: "Update the app.", e.updateUrl)
    else error = e.message
}
