package org.fentetix.app.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonObject

/**
 * A saved API profile: identity (deployment/name/logos), endpoints taken from the app manifest,
 * the documentation `web_url`, the `secure_screen` flag and the cached "Signed in as" user.
 */
@Serializable
data class Profile(
    /** Local stable id of the profile. */
    @SerialName("")
    val id: String,
    val deploymentId: String,
    val name: String,
    /** manifest `app_title`. The display [title] combines it with [name]. */
    val appTitle: String = "",
    /** manifest `logo_url`. */
    val logoUrl: String = "",
    /** Square logo URL resolved by [Logos.squareUrl]; "" when none. */
    val logoSquare: String = "",
    val apiUrl: String,
    val wsUrl: String,
    /** manifest `web_url`; "" if the deployment doesn't expose one. */
    val webUrl: String = "",
    val apiVersion: Int = 1,
    /** manifest `secure_screen`; false unless the manifest sets it to true. */
    val secureScreen: Boolean = false,
    /** Cached "Signed in as" user id, display name and username. */
    val userId: String = "",
    val userName: String = "",
    val username: String = "",
    val added: Long = System.currentTimeMillis(),
) {
    /** The card title: [appTitle] followed by [name] when the app title is set and differs from the
     * name, otherwise just [name]. */
    val title: String get() = if (appTitle.isNotEmpty() && appTitle != name) appTitle + "" + name else name

    /** The API host label, falling back to the full [apiUrl]. */
    val host: String get() = Links.host(apiUrl) ?: apiUrl

    /** A copy with the cached "Signed in as" identity filled in; a null user or missing key keeps the current value. */
    fun withUser(user: JsonObject?): Profile {
        if (user == null) return this
        return copy(
            userId = user.s("") ?: userId,
            userName = user.s("name") ?: userName,
            username = user.s("username") ?: username,
        )
    }

    companion object {
        /**
         * Builds a [Profile] with the given [id] from the app manifest [m], then fills in the cached
         * "Signed in as" [user].
         */
        fun fromManifest(id: String, m: JsonObject, user: JsonObject?): Profile {
            return Profile(
                id = id,
                deploymentId = m.s("deployment_id") ?: "",
                name = m.s("name") ?: "Knowledge Objects",
                appTitle = m.s("app_title") ?: "",
                logoUrl = m.s("logo_url") ?: "",
                logoSquare = Logos.squareUrl(m) ?: "",
                apiUrl = (m.s("api_url") ?: "").trimEnd(*charArrayOf()),
                wsUrl = m.s("ws_url") ?: "",
                webUrl = (m.s("web_url") ?: "").trimEnd(*charArrayOf()),
                apiVersion = m["api_version"].int_() ?: 1,
                secureScreen = m["secure_screen"].bool() == true,
            ).withUser(user)
        }
    }
}
