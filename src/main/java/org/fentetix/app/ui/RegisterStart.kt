/*
 * Posts the sign-up form and captcha answer to the register start endpoint, then keeps the
 * returned registration id, email and mobile policy on the view model for the verify step. If the
 * call fails, it either asks for an app update or shows the error and loads a new captcha.
 */
package org.fentetix.app.ui

import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import org.fentetix.app.data.ApiException
import org.fentetix.app.data.AppLog
import org.fentetix.app.data.Http
import org.fentetix.app.data.Questions
import org.fentetix.app.data.SignUpMobile
import org.fentetix.app.data.obj
import org.fentetix.app.data.s

// Sends the sign-up form together with the captcha to start registration, then
// stores registration_id/email and the optional-mobile policy for step 2.
internal suspend fun registerStart(
    target: AppViewModel.SignInTarget,
    vm: AppViewModel,
    email: String,
    name: String,
    username: String,
    mobileDigits: String,
    password: String,
    captchaInput: String,
    gender: String,
    dob: String,
    state: String,
    city: String,
) {
    try {
        val result = Http.call(
            target.apiUrl + "/auth/register/start",
            "POST",
            buildJsonObject {
                put("name", name.trim())
                put("username", username.trim())
                put("email", email.trim())
                put("mobile", mobileDigits.trim())
                put("password", password)
                put("captcha", captchaInput.trim())
                // Pairs the answer with the captcha the view model last loaded, and sends an empty
                // string when none is loaded.
                put("captcha_random", vm.captcha?.random ?: "")
                put("accept_terms", true)
                // Gender is sent only when it is one of Questions.GENDERS, so a blank or unknown
                // choice leaves the field out.
                if (gender in Questions.GENDERS) put("gender", gender)
                put("age_confirmed", true)
                put("dob", dob.trim())
                // State and city are optional: blank values are left out, and others are trimmed
                // and cut to 100 characters.
                if (state.isNotBlank()) put("state", state.trim().take(100))
                if (city.isNotBlank()) put("city", city.trim().take(100))
            },
        )
        val r = result.data.obj()
        vm.registrationId = r?.s("registration_id")
        // Falls back to the trimmed typed email when the response has no object or no email.
        vm.registrationEmail = r?.s("email")
            ?: email.trim()
        // Mobile policy for the verify step.
        vm.signUpMobile = SignUpMobile.afterStart(r)
    } catch (e: ApiException) {
        AppLog.warn("signin", "Sign-in step failed: ${e.message ?: ""}", status = e.status)
        // Status 426 shows the update prompt instead of an error, and no new captcha is loaded.
        if (e.status == 426) {
            vm.update = AppViewModel.UpdateNeeded(
                e.message ?: "Update the app.",
                e.updateUrl,
            )
        } else {
            vm.error = e.message
            // Any other failure loads a fresh captcha so the form can be sent again.
            vm.loadCaptcha()
        }
    } finally {
        // Runs on every exit, so busy is cleared after success or failure.
        vm.busy = false
    }
}
