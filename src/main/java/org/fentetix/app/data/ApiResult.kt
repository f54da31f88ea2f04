package org.fentetix.app.data

import kotlinx.serialization.json.JsonElement

/** Parsed JSON body plus the HTTP status it arrived with. */
data class ApiResult(val status: Int, val data: JsonElement)
