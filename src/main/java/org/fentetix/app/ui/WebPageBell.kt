/*
 * Composes BellButton with the messages controller. Its callback switches the view model's tab to
 * Messages.
 */
package org.fentetix.app.ui

import androidx.compose.runtime.Composable

class WebPageBell(private val messages: MessagesController, private val vm: AppViewModel) {
    @Composable
    fun Content() {
        BellButton(messages) { vm.tab = Tab.Messages }
    }
}
