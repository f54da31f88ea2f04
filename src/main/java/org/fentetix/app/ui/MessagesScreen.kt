package org.fentetix.app.ui

import androidx.compose.runtime.Composable
import org.fentetix.app.data.AlertTarget

@Composable
fun MessagesScreen(
    controller: MessagesController,
    onBack: () -> Unit,
    onOpenEntity: (String) -> Unit,
    onOpenTarget: (AlertTarget) -> Unit,
) {
}

@Composable
fun BellButton(messages: MessagesController, onClick: () -> Unit) {
}
