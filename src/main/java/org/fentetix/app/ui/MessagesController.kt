package org.fentetix.app.ui

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import java.time.Instant
import java.time.OffsetDateTime
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import org.fentetix.app.data.MessageItem
import org.fentetix.app.data.Person
import org.fentetix.app.data.Session
import org.fentetix.app.data.SessionEnded
import org.fentetix.app.data.a
import org.fentetix.app.data.bool
import org.fentetix.app.data.int_
import org.fentetix.app.data.o
import org.fentetix.app.data.obj
import org.fentetix.app.data.s

/**
 * The account's messages and the counts behind the badges: [unread] (bell and drawer),
 * [pendingCount] (disclosure requests waiting for approval) and [reviewCount] (reviews waiting).
 *
 * [start] loads at once and then polls every 60 s until [close]; the polls are quiet (no progress,
 * and a failed poll leaves [error] as it is). [refreshNow] loads at once and shows its progress
 * and failure. An ended session calls [ended].
 */
class MessagesController(
    private val scope: CoroutineScope,
    private val session: Session,
    private val ended: () -> Unit,
) {
    /** Newest first. */
    var items by mutableStateOf<List<MessageItem>>(emptyList())
        private set
    var unread by mutableIntStateOf(0); private set
    var pendingCount by mutableIntStateOf(0); private set
    var reviewCount by mutableIntStateOf(0); private set

    /** True while a load that is not a quiet poll runs. */
    val loading: Boolean get() = shown > 0

    /** The loads running that are not quiet polls (a refresh can overlap the first load). */
    private var shown by mutableIntStateOf(0)

    /** Why the last shown load failed; cleared by the next load that succeeds. */
    var error by mutableStateOf<String?>(null)
        private set

    private var poll: Job? = null
    private var refresh: Job? = null

    /** One call to the server at a time, so a load started after a read sees that read. */
    private val calls = Mutex()

    /** Counts the reads marked here; a load that saw one land while it ran drops its answer. */
    private var marks = 0

    fun start() {
        poll?.cancel()
        poll = scope.launch {
            var quiet = false
            while (true) {
                load(quiet)
                quiet = true
                delay(POLL_MS)
            }
        }
    }

    fun refreshNow() {
        refresh?.cancel()
        refresh = scope.launch { load(quiet = false) }
    }

    /**
     * Marks a received, unread [item] read: at once here (list and [unread]), then on the server.
     * Sent messages and read ones are left alone. A failed POST is not shown; the next load brings
     * the server's state back.
     */
    fun read(item: MessageItem) {
        if (!item.incoming || item.read) return
        marks++
        items = items.map { if (it.id == item.id) it.copy(read = true) else it }
        unread = (unread - 1).coerceAtLeast(0)
        scope.launch {
            try {
                calls.withLock { session.api("/messages/${item.id}/read", "POST") }
            } catch (e: SessionEnded) {
                ended()
            } catch (_: Exception) {
            }
        }
    }

    /** Stops the poll and a running refresh; reads already sent keep running. */
    fun close() {
        poll?.cancel()
        refresh?.cancel()
    }

    private suspend fun load(quiet: Boolean) {
        if (!quiet) shown++
        val seen = marks
        try {
            val data = calls.withLock { session.api("/messages").data }
            // A read marked while the answer was on its way would come back unread.
            if (seen != marks) return
            apply(data)
            error = null
        } catch (e: SessionEnded) {
            ended()
        } catch (e: CancellationException) {
            // A cancelled load (close, or a newer refresh) is no failure.
            throw e
        } catch (e: Exception) {
            if (!quiet) error = e.message ?: "The messages could not be loaded."
        } finally {
            if (!quiet) shown--
        }
    }

    /** Takes the answer of GET /messages: `items`, `unread`, `pending_requests`, `pending_reviews`. */
    private fun apply(data: JsonElement?) {
        val o = data.obj() ?: return
        val list = o.a("items").orEmpty().mapNotNull { item(it.obj() ?: return@mapNotNull null) }
        // Sorted by time, newest first; times that don't parse keep the server's order, last.
        items = list.sortedByDescending { instant(it.at) ?: Instant.MIN }
        unread = o["unread"].int_() ?: list.count { it.incoming && !it.read }
        pendingCount = o["pending_requests"].int_() ?: 0
        reviewCount = o["pending_reviews"].int_() ?: 0
    }

    private fun item(o: JsonObject): MessageItem? {
        val id = o.s("id") ?: return null
        return MessageItem(
            id = id,
            at = o.s("at").orEmpty(),
            from = person(o.o("from")) ?: Person("", ""),
            to = person(o.o("to")) ?: Person("", ""),
            text = o.s("text").orEmpty(),
            read = o["read"].bool() ?: false,
            incoming = o["incoming"].bool() ?: true,
            alert = o["alert"].bool() ?: false,
            group = o.s("group"),
            about = person(o.o("about")),
            recipients = o["recipients"].int_(),
            readCount = o["read_count"].int_(),
            link = o.s("link"),
            type = o.s("type"),
        )
    }

    private fun person(o: JsonObject?): Person? =
        o?.let { Person(it.s("id").orEmpty(), it.s("name").orEmpty()) }

    private fun instant(at: String): Instant? =
        try { OffsetDateTime.parse(at).toInstant() } catch (_: Exception) { null }

    private companion object {
        const val POLL_MS = 60_000L
    }
}
