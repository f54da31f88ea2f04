package org.fentetix.app.data

import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

/** The code-sign-in verify body; `new_password` is only sent when [newPassword] is given. */
fun CodeSignIn.verifyBody(
    requestId: String,
    code: String,
    deviceName: String,
    newPassword: String? = null,
): JsonObject = buildJsonObject {
    put("request_id", requestId)
    // Only the code is trimmed; the other fields are sent as given.
    put("code", code.trim())
    put("device_name", deviceName)
    // A null password leaves the key out entirely, while an empty string is still sent.
    if (newPassword != null) put("new_password", newPassword)
}
