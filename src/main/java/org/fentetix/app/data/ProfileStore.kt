package org.fentetix.app.data

import android.app.Application
import android.content.Context
import kotlinx.serialization.builtins.ListSerializer

/**
 * The saved profiles, each profile's refresh token and the last opened profile, kept in
 * SharedPreferences so they survive a restart. Profiles are stored as JSON.
 */
class ProfileStore(app: Application) {
    private val prefs = app.getSharedPreferences("ko_profiles", Context.MODE_PRIVATE)
    private val serializer = ListSerializer(Profile.serializer())

    /** An unreadable list counts as empty. */
    fun load(): List<Profile> = try {
        koJson.decodeFromString(serializer, prefs.getString("profiles", null) ?: "[]")
    } catch (e: Exception) {
        emptyList()
    }

    fun save(list: List<Profile>) {
        prefs.edit().putString("profiles", koJson.encodeToString(serializer, list)).apply()
    }

    fun refreshToken(id: String): String? = prefs.getString("refresh:$id", null)

    /** A null token removes the stored one. */
    fun setRefreshToken(id: String, token: String?) {
        prefs.edit().apply { if (token == null) remove("refresh:$id") else putString("refresh:$id", token) }.apply()
    }

    var lastProfile: String?
        get() = prefs.getString("last", null)
        set(v) { prefs.edit().apply { if (v == null) remove("last") else putString("last", v) }.apply() }
}
