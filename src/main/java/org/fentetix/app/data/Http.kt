/*
 * Wraps every network request the app makes in suspending functions on the IO dispatcher, sharing
 * one OkHttp client. The call and upload functions send to the API, parse its JSON envelope, log
 * the outcome through AppLog and turn failures into ApiException, with Errors and LogText
 * supplying user-facing text and the list of expected status codes. The bytes and getJson
 * functions skip the envelope: bytes returns raw file content, and getJson reads a plain JSON list
 * with no auth header. Transport failures become ApiException with code 0 and the third argument
 * set to true.
 */
package org.fentetix.app.data

import java.io.IOException
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.MultipartBody
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response
import org.fentetix.app.BuildConfig

/**
 * Thin HTTP layer (OkHttp + kotlinx.serialization).
 *
 * API responses are envelopes carrying a "status" and a "data" payload.
 * `call()` unwraps it: it returns the `data` payload, or throws [ApiException]
 * for unsuccessful responses and "fail" bodies.
 */
object Http {

    /**
     * All four functions share this client, so these timeouts apply to each request. The 90-second
     * read timeout allows slow responses, and OkHttp sends the 25-second pings only on HTTP/2 and
     * web socket connections.
     */
    val client: OkHttpClient = OkHttpClient.Builder()
        .connectTimeout(15, TimeUnit.SECONDS)
        .readTimeout(90, TimeUnit.SECONDS)
        .writeTimeout(30, TimeUnit.SECONDS)
        .pingInterval(25, TimeUnit.SECONDS)
        .build()

    /**
     * Used only by call, for its JSON request bodies.
     */
    private val jsonType = "application/json".toMediaType()

    suspend fun call(
        url: String,
        method: String = "GET",
        body: JsonObject? = null,
        token: String? = null,
    ): ApiResult = withContext(Dispatchers.IO) {
        // GET is sent with no body, while every other method always gets one, an empty JSON object
        // when none is given. An address that does not parse fails as an invalid server address.
        val req = try {
            Request.Builder()
                .url(url)
                .header("Accept", "application/json")
                .header("Cache-Control", "no-store")
                .header("X-KO-App-Version", BuildConfig.VERSION_NAME)
                .apply { if (token != null) header("Authorization", "Bearer $token") }
                .method(method, if (method == "GET") null else (body ?: JsonObject(emptyMap())).toString().toRequestBody(jsonType))
                .build()
        } catch (e: IllegalArgumentException) {
            throw ApiException(0, "This server address is not valid.")
        }

        // The elapsed time in the debug log is measured after the body is read, so it covers the
        // connection, the wait and the download.
        val t0 = System.currentTimeMillis()
        val response: Response = try {
            // execute() blocks the thread, which is why each function runs inside
            // withContext(Dispatchers.IO).
            client.newCall(req).execute()
        } catch (e: IOException) {
            AppLog.error("network", "Cannot reach the server: " + e.javaClass.simpleName + " " + (e.message ?: ""), apiPath = url)
            throw ApiException(0, Errors.UNREACHABLE, true)
        } catch (e: IllegalArgumentException) {
            throw ApiException(0, "This server address is not valid.")
        }

        response.use { resp ->
            val text = resp.body?.string().orEmpty()
            // Any exception from parsing or from obj() leaves env null. An HTML error page, for
            // example, is then judged only by its HTTP code, and the log shows its first 300
            // characters.
            val env = try { koJson.parseToJsonElement(text).obj() } catch (e: Exception) { null }
            val dt = System.currentTimeMillis() - t0
            // Unsuccessful codes that LogText treats as expected are logged at debug level with
            // their timing instead of as errors, for example "GET 404 in 120 ms: not found".
            if (!resp.isSuccessful && !LogText.isExpectedStatus(resp.code)) {
                AppLog.error("api", "HTTP " + resp.code + ": " + (env?.s("error") ?: text.take(300)), apiPath = url, status = resp.code)
            } else {
                AppLog.debug(method + " " + resp.code + " in " + dt + " ms" + (if (!resp.isSuccessful) (env?.s("error") ?: "").let { ": $it" } else ""), apiPath = url, status = resp.code)
            }

            // A 200 response whose body has status "fail" still throws, and the exception keeps
            // code 200.
            if (!resp.isSuccessful || env?.s("status") == "fail") {
                val serverError = env?.s("error")
                // A 409 whose server text mentions "busy" keeps that text instead of the generic one.
                val message = when {
                    resp.code == 409 && serverError?.contains("busy", ignoreCase = true) == true -> serverError
                    else -> Errors.text(resp.code, false, serverError)
                }
                // The app_download_url inside a failure's data object is passed on as updateUrl so
                // that callers can offer the download.
                val downloadUrl = env?.o("data")?.s("app_download_url")
                throw ApiException(resp.code, message, updateUrl = downloadUrl, serverMessage = serverError)
            }
            // A missing data field becomes JsonNull, so a successful call always yields a
            // JsonElement and never null.
            ApiResult(resp.code, env?.get("data") ?: JsonNull)
        }
    }

    /** Multipart upload. */
    suspend fun upload(
        url: String,
        token: String?,
        fields: Map<String, String>,
        bytes: ByteArray,
        mime: String,
        fileName: String,
    ): ApiResult = withContext(Dispatchers.IO) {
        // The text fields are added first and the bytes go last, as a part named "file" that uses
        // the given file name and MIME type.
        val mp = MultipartBody.Builder().setType(MultipartBody.FORM)
        fields.forEach { (k, v) -> mp.addFormDataPart(k, v) }
        mp.addFormDataPart("file", fileName, bytes.toRequestBody(mime.toMediaType()))
        val req = Request.Builder()
            .url(url)
            .header("Accept", "application/json")
            .header("Authorization", "Bearer $token")
            .header("X-KO-App-Version", BuildConfig.VERSION_NAME)
            .post(mp.build())
            .build()
        val resp: Response = try {
            client.newCall(req).execute()
        } catch (e: IOException) {
            // Unlike call, an unreachable server is not written to AppLog here.
            throw ApiException(0, Errors.UNREACHABLE, true)
        }
        resp.use {
            val text = it.body?.string().orEmpty()
            val env = try { koJson.parseToJsonElement(text).obj() } catch (e: Exception) { null }
            if (!it.isSuccessful || env?.s("status") == "fail") {
                if (!LogText.isExpectedStatus(it.code)) {
                    AppLog.error("api", "HTTP " + it.code + ": " + (env?.s("error") ?: text.take(300)), apiPath = url, status = it.code)
                }
                // A 413 shows the server's error text when it has one and otherwise "The image is
                // too large." Every other failure goes through Errors.text, with "Upload failed
                // (code)" as the fallback.
                val msg = if (it.code == 413)
                    (env?.s("error") ?: "The image is too large.")
                else
                    Errors.text(it.code, false, env?.s("error") ?: "Upload failed (${it.code})")
                throw ApiException(it.code, msg)
            }
            ApiResult(it.code, env?.get("data") ?: JsonNull)
        }
    }

    /** Raw GET returning the response bytes. */
    suspend fun bytes(url: String, token: String?): ByteArray = withContext(Dispatchers.IO) {
        val req = Request.Builder()
            .url(url)
            .header("X-KO-App-Version", BuildConfig.VERSION_NAME)
            .apply { if (token != null) header("Authorization", "Bearer $token") }
            .build()
        val resp: Response = try {
            client.newCall(req).execute()
        } catch (e: IOException) {
            throw ApiException(0, "The server cannot be reached.", true)
        }
        resp.use {
            // Any non-2xx code throws with that code, and a missing body gives an empty array
            // rather than null.
            if (!it.isSuccessful) throw ApiException(it.code, "File not available (${it.code})")
            it.body?.bytes() ?: ByteArray(0)
        }
    }

    /** Plain GET of a JSON resource that is not wrapped in the API envelope. */
    suspend fun getJson(url: String): JsonElement = withContext(Dispatchers.IO) {
        // No Authorization or app-version header is sent here, so this request carries nothing
        // from the session.
        val req = Request.Builder().url(url)
            .header("Accept", "application/json")
            .header("Cache-Control", "no-store")
            .build()
        val resp: Response = try {
            client.newCall(req).execute()
        } catch (e: IOException) {
            throw ApiException(0, "The network list cannot be reached.", true)
        }
        resp.use {
            if (!it.isSuccessful) throw ApiException(it.code, "The network list is unavailable (${it.code}).")
            // A body that does not parse as JSON throws with code 0, so callers cannot tell it
            // apart from other code-0 errors by the code alone.
            try {
                koJson.parseToJsonElement(it.body?.string().orEmpty())
            } catch (e: Exception) {
                throw ApiException(0, "The network list could not be read.")
            }
        }
    }
}
