package org.fentetix.app.data

import android.content.Context
import java.util.UUID

object Network {
    /** A random id made on first use and kept for this install. */
    fun deviceId(context: Context): String {
        val prefs = context.getSharedPreferences("ko_install", Context.MODE_PRIVATE)
        return prefs.getString("id", null) ?: UUID.randomUUID().toString().also {
            prefs.edit().putString("id", it).apply()
        }
    }
}
