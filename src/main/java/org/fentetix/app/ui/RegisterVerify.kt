/*
 * Submits the registration code and, when the server returns an object, passes it to finishSignIn.
 * A failure sets the error text and may drop the registration id.
 */
package org.fentetix.app.ui

import org.fentetix.app.data.ApiException
import org.fentetix.app.data.AppLog
import org.fentetix.app.data.CodeSignIn
import org.fentetix.app.data.Http
import org.fentetix.app.data.SignUpMobile
import org.fentetix.app.data.obj

// Verifies the registration code (with the mobile code when one is given) and
// finishes sign-in with the returned data.
internal suspend fun registerVerify(
    target: AppViewModel.SignInTarget,
    id: String,
    code: String,
    vm: AppViewModel,
    mobileDigits: String,
) {
    try {
        val result = Http.call(
            target.apiUrl + "/auth/device/register/verify",
            "POST",
            SignUpMobile.verifyBody(id, code, vm.deviceName(), mobileDigits, vm.signUpMobile),
        )
        val data = result.data.obj()
        vm.registrationId = null
        // The id is already cleared, so an empty reply goes to the catch below as status 0.
        if (data == null) throw ApiException(0, "Registration failed")
        vm.finishSignIn(data)
    } catch (e: ApiException) {
        AppLog.warn("signin", "Registration code failed: ${e.message ?: ""}", status = e.status)
        vm.error = CodeSignIn.errorText(e.status, e.network, e.serverMessage)
        // On 410 or 429 the id is dropped, while other errors keep it so the code can be retried.
        if (e.status == 410 || e.status == 429) vm.registrationId = null
    } finally {
        vm.busy = false
    }
}
