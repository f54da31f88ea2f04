package org.fentetix.app.ui

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.setValue
import kotlinx.coroutines.CoroutineScope
import org.fentetix.app.data.Session

class MessagesController(
    private val scope: CoroutineScope,
    private val session: Session,
    private val ended: () -> Unit,
) {
    var unread by mutableIntStateOf(0); private set
    var pendingCount by mutableIntStateOf(0); private set
    var reviewCount by mutableIntStateOf(0); private set

    fun start() {}
    fun refreshNow() {}
    fun close() {}
}
