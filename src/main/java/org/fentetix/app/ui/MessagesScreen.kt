package org.fentetix.app.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Notifications
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material3.Badge
import androidx.compose.material3.BadgedBox
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import java.time.LocalDate
import java.time.OffsetDateTime
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.Locale
import org.fentetix.app.data.AlertTarget
import org.fentetix.app.data.MessageItem

/**
 * The messages, newest first. Opening one marks it read; an alert with a link opens its page
 * through [onOpenTarget], otherwise a message about a person opens that person's page.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun MessagesScreen(
    controller: MessagesController,
    onBack: () -> Unit,
    onOpenEntity: (String) -> Unit,
    onOpenTarget: (AlertTarget) -> Unit,
) {
    Scaffold(
        topBar = {
            TopAppBar(
                navigationIcon = {
                    IconButton(onClick = onBack) { Icon(Icons.AutoMirrored.Filled.ArrowBack, "Back") }
                },
                title = { Text("Messages") },
                actions = {
                    IconButton(onClick = { controller.refreshNow() }, enabled = !controller.loading) {
                        Icon(Icons.Filled.Refresh, "Refresh")
                    }
                },
            )
        },
    ) { padding ->
        Column(Modifier.fillMaxSize().padding(padding)) {
            if (controller.loading) LinearProgressIndicator(Modifier.fillMaxWidth())
            controller.error?.let {
                Box(Modifier.padding(horizontal = 20.dp, vertical = 12.dp)) { Notice(it, true) }
            }
            val items = controller.items
            // The empty note waits for the first load, and gives way to an error.
            if (items.isEmpty()) {
                if (!controller.loading && controller.error == null) {
                    Text(
                        "No messages yet.",
                        modifier = Modifier.padding(horizontal = 20.dp, vertical = 24.dp),
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                    )
                }
            } else LazyColumn(Modifier.fillMaxSize()) {
                items(items, key = { it.id }) { item ->
                    MessageRow(item) {
                        controller.read(item)
                        val link = item.link
                        val about = item.about
                        when {
                            item.alert && !link.isNullOrBlank() ->
                                onOpenTarget(AlertTarget(kind = item.type ?: "entity", path = link, label = item.text))
                            about != null -> onOpenEntity(about.id)
                        }
                    }
                    HorizontalDivider()
                }
            }
        }
    }
}

/** One message: a dot and bold text while it is unread, the sender (or recipient of a sent one),
 *  its time, the person it is about and, for a sent one, who has read it. */
@Composable
private fun MessageRow(item: MessageItem, onOpen: () -> Unit) {
    // Only received messages are read or unread for this user; a sent one's read state is the
    // recipients', shown by its status line.
    val unread = item.incoming && !item.read
    val weight = if (unread) FontWeight.Bold else FontWeight.Normal
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clickable(onClick = onOpen)
            .padding(horizontal = 16.dp, vertical = 12.dp),
        horizontalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        Box(Modifier.padding(top = 6.dp).size(8.dp)) {
            if (unread) Box(Modifier.fillMaxSize().background(MaterialTheme.colorScheme.primary, CircleShape))
        }
        Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(2.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(
                    if (item.incoming) item.from.name else "To ${item.group ?: item.to.name}",
                    modifier = Modifier.weight(1f),
                    fontWeight = weight,
                    style = MaterialTheme.typography.titleSmall,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
                Text(
                    shortTime(item.at),
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
            }
            Text(item.text, fontWeight = weight, style = MaterialTheme.typography.bodyMedium)
            item.about?.let {
                Text(
                    "About ${it.name}",
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.primary,
                )
            }
            item.sentStatus?.let {
                Text(it, style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.onSurfaceVariant)
            }
        }
    }
}

/** The time of today's messages, the date of older ones; a time that doesn't parse shows as sent. */
private fun shortTime(at: String): String =
    try {
        val t = OffsetDateTime.parse(at).atZoneSameInstant(ZoneId.systemDefault())
        val today = t.toLocalDate() == LocalDate.now(t.zone)
        t.format(DateTimeFormatter.ofPattern(if (today) "HH:mm" else "d MMM yyyy", Locale.ENGLISH))
    } catch (_: Exception) {
        at
    }

/** The bell: opens the messages, with a badge of the unread count while there are any. */
@Composable
fun BellButton(messages: MessagesController, onClick: () -> Unit) {
    val unread = messages.unread
    IconButton(onClick = onClick) {
        BadgedBox(badge = { if (unread > 0) Badge { Text(unread.toString()) } }) {
            Icon(Icons.Filled.Notifications, "Messages")
        }
    }
}
