/*
 * Asks the target server to resend a registration's code, keyed by its id, and merges the reply
 * into vm.signUpMobile. A failed call instead puts CodeSignIn's error text in vm.error.
 */
package org.fentetix.app.ui

import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import org.fentetix.app.data.ApiException
import org.fentetix.app.data.CodeSignIn
import org.fentetix.app.data.Http
import org.fentetix.app.data.SignUpMobile
import org.fentetix.app.data.obj

// Sends the registration's mobile code again and takes the new mobile offer.
internal suspend fun registerResendBody(
    target: AppViewModel.SignInTarget,
    vm: AppViewModel,
    onSent: () -> Unit,
    id: String,
) {
    try {
        val result = Http.call(
            target.apiUrl + "/auth/register/resend",
            "POST",
            buildJsonObject { put("registration_id", id) },
        )
        vm.signUpMobile = SignUpMobile.afterResend(vm.signUpMobile, result.data.obj())
        // Reached only when the call and the merge did not throw, so onSent never runs after a
        // failure.
        onSent()
    } catch (e: ApiException) {
        vm.error = CodeSignIn.errorText(e.status, e.network, e.serverMessage)
    }
}
