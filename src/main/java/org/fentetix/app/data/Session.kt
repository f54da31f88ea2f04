package org.fentetix.app.data

import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

/** One signed-in account: mints and refreshes access tokens against the profile's api origin. */
class Session(private val store: ProfileStore, val profile: Profile) {
    @Volatile var accessToken: String? = null
    @Volatile var user: JsonObject? = null
    // Without a web url set, the api origin minus its /api suffix serves as the web origin.
    val webUrl: String get() = profile.webUrl.ifBlank { profile.apiUrl.removeSuffix("/api") }
    /**
     * Refresh reads the stored token inside the lock, so a caller that waited uses whatever token
     * the previous refresh stored.
     */
    private val mutex = Mutex() // one refresh at a time

    /** True on success. A rejected refresh token (400/401/403) returns false — "sign in again".
     *  Anything else throws, so a dropped connection or a 5xx doesn't read as an expired session. */
    suspend fun refresh(): Boolean = mutex.withLock {
        val refresh = store.refreshToken(profile.id) ?: return@withLock false
        val body = buildJsonObject { put("refresh_token", refresh) }
        try {
            val data = Http.call("$apiUrl/auth/device/refresh", "POST", body).data.obj()
                ?: return@withLock false
            // The stored refresh token is replaced by whatever this response carries.
            store.setRefreshToken(profile.id, data.s("refresh_token"))
            accessToken = data.s("access_token")
            data.o("user")?.let { user = it }
            // True only when the response carried an access token.
            accessToken != null
        } catch (e: ApiException) {
            // Network failures never clear the stored token, whatever status they carry.
            if (!e.network && e.status in listOf(400, 401, 403)) {
                store.setRefreshToken(profile.id, null)
                false
            } else throw e
        }
    }

    /**
     * A cached token is returned as is; an expired one shows up as a 401, which the callers answer
     * with a refresh.
     */
    suspend fun freshToken(): String? =
        accessToken ?: if (refresh()) accessToken else null

    /** An authenticated api call. On 401 it refreshes once and retries. */
    suspend fun api(path: String, method: String = "GET", body: JsonObject? = null): ApiResult {
        val token = freshToken() ?: throw SessionEnded()
        try { return Http.call(apiUrl + path, method, body, token) } catch (e: ApiException) {
            // The server turned it away on version.
            if (e.status == 426) onUpdateRequired?.invoke(e.message ?: "Update the app.", e.updateUrl)
            // A 426 is still rethrown after the callback runs.
            if (e.status != 401) throw e
        }
        // Dropped so that a failed refresh doesn't leave the rejected token for later calls.
        accessToken = null
        if (!refresh()) throw SessionEnded()
        return Http.call(apiUrl + path, method, body, accessToken)
    }

    /** Called when the server turns a request away on version. */
    var onUpdateRequired: ((message: String, url: String?) -> Unit)? = null

    val apiUrl: String get() = profile.apiUrl

    /** An authenticated multipart upload on the web origin, with the same
     *  refresh-and-retry-on-401 as [api]. */
    suspend fun upload(
        path: String,
        fields: Map<String, String>,
        bytes: ByteArray,
        mime: String,
        fileName: String,
    ): ApiResult {
        val token = freshToken() ?: throw SessionEnded()
        try { return Http.upload("$webUrl$path", token, fields, bytes, mime, fileName) } catch (e: ApiException) {
            if (e.status != 401) throw e
        }
        accessToken = null
        if (!refresh()) throw SessionEnded()
        return Http.upload("$webUrl$path", accessToken!!, fields, bytes, mime, fileName)
    }

    /** Fetch media bytes for [src], the path the API returned. The bytes come off the web origin
     *  under the session's bearer; no token reaches the URL. */
    @Throws(ApiException::class, SessionEnded::class)
    suspend fun media(src: String): ByteArray {
        if (src.startsWith("https://", true) || src.startsWith("http://", true))
            // Absolute URLs are fetched without the bearer, so the token goes only to the web
            // origin.
            return Http.bytes(src, null)
        val full = "$webUrl${if (src.startsWith("/")) src else "/$src"}"
        val token = freshToken() ?: throw SessionEnded()
        try { return Http.bytes(full, token) } catch (e: ApiException) {
            if (e.status != 401) throw e
        }
        accessToken = null
        if (!refresh()) throw SessionEnded()
        return Http.bytes(full, accessToken)
    }

    /**
     * A short-lived URL for [src], minted under the session's bearer. Absolute URLs come back as
     * they are; null when [src] has no media id or the server refuses the link.
     */
    @Throws(SessionEnded::class)
    suspend fun mediaLink(src: String): String? {
        if (src.startsWith("https://", true) || src.startsWith("http://", true)) return src
        val id = WebPaths.mediaId(src) ?: return null
        val token = freshToken() ?: throw SessionEnded()
        val body = buildJsonObject { put("days", 1) }
        val resp = try {
            Http.call("$webUrl/media/$id/link", "POST", body, token)
        } catch (e: ApiException) {
            // Failures other than 401 give null rather than throwing.
            if (e.status != 401) return null
            accessToken = null
            if (!refresh()) throw SessionEnded()
            Http.call("$webUrl/media/$id/link", "POST", body, accessToken)
        }
        val link = resp.data.obj()?.s("url") ?: return null
        // A relative link is resolved against the web origin.
        return if (link.startsWith("/")) "$webUrl$link" else link
    }

    /** Revoke everything this device holds for the profile: the refresh grant on the server and
     *  whatever is in the store. */
    suspend fun signOut() {
        // Read before clearing so the logout request can still carry the grant.
        val refresh = store.refreshToken(profile.id)
        // Cleared before the network call, so a failed or hanging logout leaves nothing stored.
        store.setRefreshToken(profile.id, null)
        accessToken = null
        if (refresh != null) try {
            val body = buildJsonObject { put("refresh_token", refresh) }
            Http.call("$apiUrl/auth/device/logout", "POST", body)
        } catch (_: Exception) {
            // The server not answering must not leave the client signed in.
        }
    }
}
