/*
 * Opens the drawer it holds. run suspends, so call it from a coroutine.
 */
package org.fentetix.app.ui

import androidx.compose.material3.DrawerState

class OpenMenu(private val drawer: DrawerState) {
    suspend fun run() {
        drawer.open()
    }
}
