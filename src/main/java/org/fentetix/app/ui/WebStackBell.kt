/*
 * Composes BellButton from the messages controller. When the callback runs, it sets the view
 * model's tab to Messages.
 */
package org.fentetix.app.ui

import androidx.compose.runtime.Composable

class WebStackBell(private val messages: MessagesController, private val vm: AppViewModel) {
    @Composable
    fun Content() {
        BellButton(messages) { vm.tab = Tab.Messages }
    }
}
