package org.fentetix.app.ui

import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import org.fentetix.app.data.ApiException
import org.fentetix.app.data.AppAuth
import org.fentetix.app.data.Http
import org.fentetix.app.data.obj
import org.fentetix.app.data.s

// Starts Google sign-in with the verifier's challenge; the provider's address is handed to
// [open], and the provider returns to the app with a koapp://signin link.
internal suspend fun googleSignInBody(
    target: AppViewModel.SignInTarget,
    verifier: String,
    terms: Boolean,
    open: (String) -> Unit,
    vm: AppViewModel,
) {
    try {
        val data = Http.call(
            target.apiUrl + "/auth/google/start",
            "POST",
            buildJsonObject {
                put("code_challenge", AppAuth.challenge(verifier))
                put("code_challenge_method", "S256")
                put("accept_terms", terms)
                put("redirect_uri", "koapp://signin")
            },
        ).data.obj()
        open(data?.s("url") ?: throw ApiException(0, "Google sign-in is not available."))
    } catch (e: ApiException) {
        vm.googleVerifier = null
        vm.signInFailed(e)
    } finally {
        vm.busy = false
    }
}
