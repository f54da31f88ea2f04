package org.fentetix.app.ui

import org.fentetix.app.data.ApiException
import org.fentetix.app.data.AppLog
import org.fentetix.app.data.CodeSignIn
import org.fentetix.app.data.Http
import org.fentetix.app.data.obj
import org.fentetix.app.data.verifyBody

// Signs in with the one-time code (setting the new password on a reset). A status that ends
// the code request sends the user back to ask for a new code.
internal suspend fun verifyCodeBody(
    target: AppViewModel.SignInTarget,
    request: String,
    code: String,
    vm: AppViewModel,
    newPassword: String?,
) {
    try {
        val result = Http.call(
            target.apiUrl + "/auth/device/login/code",
            "POST",
            CodeSignIn.verifyBody(request, code, vm.deviceName(), newPassword),
        )
        vm.finishSignIn(result.data.obj() ?: throw ApiException(0, "Sign-in failed"))
    } catch (e: ApiException) {
        AppLog.warn("signin", "Sign-in code failed: ${e.message ?: ""}", status = e.status)
        vm.error = CodeSignIn.errorText(e.status, e.network, e.serverMessage)
        if (CodeSignIn.endsRequest(e.status)) vm.cancelCode()
    } finally {
        vm.busy = false
    }
}
