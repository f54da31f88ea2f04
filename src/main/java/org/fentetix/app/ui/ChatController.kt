/*
 * Holds the chat screen's state as Compose state and drives it through coroutines launched on the
 * given scope. Most network work runs inside guard, which sends a session end to close and the
 * ended callback, soft errors to notice and others to error. A typed send or a voice transcript
 * first becomes a PendingStatement bubble. Sends and voice events then reload the stored turns,
 * and loadMessages drops bubbles that those turns resolve. A ticker started by start() runs every
 * five seconds: it reports stuck bubbles, marks stale ones as not sent and flushes diagnostics.
 * close() ends the ticker, the server-turn watch and voice, then makes a last flush.
 */
package org.fentetix.app.ui

import android.graphics.BitmapFactory
import android.os.Build
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap
import java.util.UUID
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import org.fentetix.app.BuildConfig
import org.fentetix.app.data.ApiException
import org.fentetix.app.data.ApiResult
import org.fentetix.app.data.ChatPending
import org.fentetix.app.data.Diag
import org.fentetix.app.data.DiagBuffer
import org.fentetix.app.data.ErrorKind
import org.fentetix.app.data.PersonCards
import org.fentetix.app.data.Session
import org.fentetix.app.data.SessionEnded
import org.fentetix.app.data.a
import org.fentetix.app.data.bool
import org.fentetix.app.data.int_
import org.fentetix.app.data.o
import org.fentetix.app.data.obj
import org.fentetix.app.data.s
import org.fentetix.app.voice.VoiceClient

// Chat: sessions, history, typed send, and voice.
class ChatController(
    private val scope: CoroutineScope,
    private val session: Session,
    private val ended: () -> Unit,
) {
    /**
     * Session list from the sessions endpoint; start() opens its first entry, and a missing or
     * non-array response leaves it empty.
     */
    var sessions by mutableStateOf(listOf<JsonObject>()); private set
    /**
     * Null until a session is opened or created; ensureSession creates one on the first send,
     * image upload or voice start.
     */
    var sessionId by mutableStateOf<String?>(null); private set
    /**
     * Taken from the session list when a session is opened, then replaced by the stored session
     * title on each loadMessages.
     */
    var title by mutableStateOf("New chat"); private set
    /**
     * Stored turns, rebuilt from scratch on every loadMessages, so any local change to them lasts
     * only until the next reload.
     */
    val messages = mutableStateListOf<ChatMessage>()
    // Confirmation cards keyed by interaction id.
    var plans by mutableStateOf<Map<String, Plan>>(emptyMap()); private set
    /**
     * Set while a send, image upload, confirm or server-turn watch is under way; send, retry and
     * sendImage return early while it is true.
     */
    var running by mutableStateOf(false); private set
    /**
     * Status line shown while running, cleared in each finally block together with running.
     */
    var progress by mutableStateOf(""); private set
    /**
     * Bound to the text field; send trims it and clears it only when there is text to submit.
     */
    var input by mutableStateOf("")
    /**
     * Hard failures land here and soft ones in notice; submit clears both, while sendImage clears
     * only this one.
     */
    var error by mutableStateOf<String?>(null)
    var notice by mutableStateOf<String?>(null)
    /**
     * Set only by authLost, when a token refresh reports false.
     */
    var signInNeeded by mutableStateOf(false); private set
    var person by mutableStateOf(""); private set
    /**
     * Stays true unless the chat config explicitly says enabled=false, so a missing config keeps
     * chat enabled.
     */
    var enabled by mutableStateOf(true); private set
    /**
     * Needs both an explicit true in the voice config and a non-empty voice URL.
     */
    var voiceAvailable by mutableStateOf(false); private set
    /**
     * The mode string passed to startVoice ("live" or "ptt" from the callers here) while a voice
     * session exists, else null; startVoice refuses to run while it is set.
     */
    var voiceMode by mutableStateOf<String?>(null); private set
    var voiceState by mutableStateOf(""); private set
    /**
     * Holds the raw value from "state" events, so it can carry values other than the ones
     * voiceState translates.
     */
    var voicePhase by mutableStateOf("connecting"); private set
    /**
     * Records a held push-to-talk button even before voice is ready, so the "ready" event can
     * forward the press.
     */
    var pressing by mutableStateOf(false); private set
    var muted by mutableStateOf(false); private set
    /**
     * Set from the voice config in start and handed to each new VoiceClient.
     */
    private var voiceUrl = ""
    /**
     * At most three recent transcripts, each with a short status; addHeard enforces the cap.
     */
    val heard = mutableStateListOf<Heard>()
    /**
     * Typed and spoken statements not yet resolved into stored turns; statusOf and unsent split
     * them between stored bubbles and bubbles that are only local.
     */
    val pending = mutableStateListOf<PendingStatement>()

    // Stored turns, so in-flight bubbles can be matched against them.
    private fun stored() = messages.map {
        // Snapshot of the stored turns in the form ChatPending matches against.
        ChatPending.Stored(it.key, it.user, it.requestId, it.text, it.interactionId)
    }

    /**
     * The default builds a fresh snapshot, so callers that loop over pending pass one shared
     * snapshot rather than rebuilding it for each item.
     */
    private fun storedFor(p: PendingStatement, all: List<ChatPending.Stored> = stored()): ChatPending.Stored? =
        ChatPending.storedFor(p.requestId, p.text, p.knownKeys, all)

    // Status of the pending statement that matches a stored bubble, if any.
    fun statusOf(m: ChatMessage): String? {
        // One snapshot for the whole search; the first pending item whose match has this message's
        // key gives the status.
        val all = stored()
        return pending.firstOrNull { storedFor(it, all)?.key == m.key }?.status
    }

    // In-flight bubbles with no stored match.
    fun unsent(): List<PendingStatement> {
        // A bubble shows as unsent only while no stored turn matches it.
        val all = stored()
        return pending.filter { storedFor(it, all) == null }
    }

    private fun updatePending(utteranceId: String?, status: String, requestId: String?, interactionId: String?) {
        // Matches on utterance id, or on request id when one is given; only the first match is
        // updated.
        val i = pending.indexOfFirst { it.utteranceId == utteranceId ||
            (requestId != null && it.requestId == requestId) }
        // A null request id keeps the old one, while the interaction id is always replaced, even
        // with null.
        if (i >= 0) pending[i] = pending[i].copy(status = status, requestId = requestId ?: pending[i].requestId, interactionId = interactionId)
    }

    /**
     * Taken when a bubble is created and kept on it for ChatPending's matching.
     */
    private fun knownKeys(): Set<String> = messages.map { it.key }.toSet()

    // Diagnostics: buffered lines, flushed by the ticker and on close. A response with
    // enabled=false turns collection off for the life of the controller.
    private val diagLines = DiagBuffer()
    /**
     * Turned off for good by flushDiag when the server answers enabled=false.
     */
    private var diagOn = true
    /**
     * Keys are utteranceId:status, so a stuck bubble is reported once per status it sits in.
     */
    private val diagReported = HashSet<String>()

    @Suppress("LongParameterList")
    fun diag(ev: String, u: String? = null, req: String? = null, interaction: String? = null,
             text: String? = null, data: Map<String, Any?> = emptyMap()) {
        // Once collection is off, every call is a no-op.
        if (!diagOn) return
        diagLines.add(Diag.line(ev, sessionId, u, req, interaction, text, data))
    }

    private suspend fun flushDiag() {
        // No request is made while collection is off or nothing is buffered.
        if (!diagOn || diagLines.size == 0) return
        val batch = diagLines.take()
        try {
            val body = buildJsonObject { put("entries", JsonArray(batch)) }
            val r = session.api("/diag", "POST", body)
            // Only an explicit false turns collection off; lines still buffered are dropped at the
            // same time.
            if (obj(r.data)?.get("enabled")?.bool() == false) { diagOn = false; diagLines.clear() }
        } catch (e: SessionEnded) { throw e } catch (_: Exception) {
            // Diagnostics are expendable; a lost batch must never disturb anything.
        }
    }

    /** Runs [block], routing session-ended vs soft/other errors to UI state. */
    private fun guard(block: suspend () -> Unit) = scope.launch {
        try {
            block()
        } catch (_: SessionEnded) {
            // close runs before the callback, so the ticker, watch and voice are stopped before
            // the caller reacts to the ended session.
            close()
            ended()
        } catch (e: ApiException) {
            // ErrorKind.SOFT goes to notice; any other kind goes to error.
            if (e.kind == ErrorKind.SOFT) notice = e.message else error = e.message
        } catch (e: Exception) {
            // Fallback text for exceptions without a message.
            error = e.message ?: "Something went wrong"
        }
    }

    /**
     * The periodic loop from startTicker; cancelled by close.
     */
    private var ticker: Job? = null
    /**
     * The server-turn poll job returned by guard, kept so only one poll runs at a time.
     */
    private var watch: Job? = null

    private fun startTicker() {
        // Calling it again while the loop is alive does nothing, so repeated start calls never
        // stack tickers.
        if (ticker?.isActive == true) return
        ticker = scope.launch {
            while (true) {
                delay(5_000)
                val now = System.currentTimeMillis()
                for (p in pending) {
                    val key = p.utteranceId + ":" + p.status
                    // Example: a bubble created 25 000 ms ago in the SENDING status is 25 s old,
                    // which passes the 20 s limit, so it is reported once; a later status forms a
                    // new key and can be reported again.
                    if (now - p.since > 20_000 && diagReported.add(key)) {
                        diag("app_stuck", p.utteranceId, p.requestId, p.interactionId, p.text,
                            mapOf("status" to p.status, "seconds" to ((now - p.since) / 1000), "typed" to p.typed))
                    }
                }
                // Each pending element is replaced by index with a copy, so observers of the state
                // list see the status change.
                for (i in pending.indices) {
                    // ChatPending.stale decides from the status and the creation time; matching
                    // bubbles become NOT_SENT.
                    if (ChatPending.stale(pending[i].status, pending[i].since, now))
                        pending[i] = pending[i].copy(status = ChatPending.NOT_SENT)
                }
                // flushDiag rethrows SessionEnded, and it is swallowed here so the ticker loop
                // keeps running.
                try { flushDiag() } catch (_: SessionEnded) {}
            }
        }
    }

    fun start() = guard {
        // The ticker starts before the config request, so diagnostics are flushed even if later
        // steps fail.
        startTicker()
        val config = obj(session.api("/chat/config").data)
        enabled = config?.get("enabled")?.bool() != false
        // An empty string when the config has no person name.
        person = config?.o("person")?.s("name").orEmpty()
        val v = config?.o("voice")
        voiceUrl = v?.s("url").orEmpty()
        voiceAvailable = v?.get("enabled")?.bool() == true && voiceUrl.isNotEmpty()
        loadSessions()
        // Opens the first listed session, if there is one; with none, the screen stays on a new
        // chat.
        sessions.firstOrNull()?.s("session_id")?.let { openSession(it) }
    }

    private suspend fun loadSessions() {
        // Data that is not an array yields an empty list instead of an error.
        sessions = (session.api("/chat/v1/sessions").data as? JsonArray)
            ?.mapNotNull { obj(it) } ?: emptyList()
    }

    fun refreshSessions() = guard { loadSessions() }

    fun openSession(id: String) {
        // Voice tied to the previous session is stopped before switching.
        if (voiceMode != null) stopVoice()
        sessionId = id
        title = sessions.firstOrNull { it.s("session_id") == id }
            ?.s("title")?.ifBlank { null } ?: "Chat"
        // Content is cleared at once, so the old session's turns and cards never show while the
        // new ones load.
        messages.clear(); plans = emptyMap(); error = null; notice = null
        pending.clear()
        // Loads inside guard, so a failure surfaces as error or notice.
        guard { loadMessages() }
    }

    fun newChat() {
        if (voiceMode != null) stopVoice()
        sessionId = null; title = "New chat"
        // Unlike openSession, this also resets running.
        messages.clear(); plans = emptyMap(); error = null; notice = null; running = false
        pending.clear()
    }

    private suspend fun ensureSession(): String {
        // Reuses the open session when there is one.
        sessionId?.let { return it }
        val created = obj(session.api("/chat/v1/sessions", "POST", buildJsonObject {}).data)
            ?: throw ApiException(0, "Could not start a chat")
        val id = created.s("session_id") ?: throw ApiException(0, "Could not start a chat")
        // Set before loadSessions, so the new session is already the open one when the list
        // refreshes.
        sessionId = id
        loadSessions()
        return id
    }

    suspend fun loadMessages() {
        // Does nothing while no session is open.
        val sid = sessionId ?: return
        // Only the latest 60 turns are requested.
        val data = obj(session.api("/chat/sessions/$sid/messages?limit=60").data) ?: return
        val rows = data.a("messages")?.mapNotNull { obj(it) } ?: emptyList()
        messages.clear()
        for (m in rows) {
            // Example: _id "m1" with sequence 3 gives "m1:3"; a row with neither gives ":0".
            val key = (m.s("_id") ?: "") + ":" + (m["sequence"].int_() ?: 0)
            messages.add(
                ChatMessage(
                    key = key,
                    user = m.s("type") == "query",
                    text = m.s("content").orEmpty(),
                    interactionId = m.s("interaction_id").orEmpty(),
                    failed = m.s("status") == "failed",
                    actionId = m.s("action_id"),
                    execution = m["action_execution"]?.bool() == true,
                    requestId = m.s("request_id"),
                    outcome = m.s("outcome"),
                    reason = m.s("reason"),
                    media = m.o("media")?.let { md ->
                        md.s("src")?.let { src -> ChatMedia(md.s("id").orEmpty(), md["n"].int_(), src, md.s("thumb")) }
                    },
                    cards = PersonCards.parse(m["cards"]),
                )
            )
        }
        // Actions without an interaction id are skipped, because plans are keyed by interaction
        // id.
        plans = (data.a("actions")?.mapNotNull { obj(it) } ?: emptyList())
            .mapNotNull { action ->
                val iid = action.s("interaction_id") ?: return@mapNotNull null
                iid to Plan(
                    action.s("_id").orEmpty(), iid, action.s("state").orEmpty(),
                    action.s("summary").orEmpty(), action.s("hash").orEmpty(),
                    action.a("preview")?.mapNotNull { obj(it) } ?: emptyList(),
                    action.s("error"),
                )
            }.asReversed().toMap()
        // A blank stored title keeps the current one.
        data.o("session")?.s("title")?.ifBlank { null }?.let { title = it }
        val active = data.o("session")?.o("active")
        // A turn counts as busy only in these three states; no active turn means not busy.
        val busy = active?.s("state") in setOf("queued", "running", "executing")
        // The watch starts only when nothing local is running, so a send already polling through
        // finishTurn is not watched twice.
        if (busy && !running) watchServerTurn()
        if (busy) progress = active?.s("progress").orEmpty()
        // Resolve in-flight bubbles against the stored turns.
        val all = stored()
        // One snapshot of the new turns is used to resolve every bubble.
        pending.removeAll { p ->
            // A bubble with an interaction id goes once the session is idle or a reply
            // for that interaction is stored.
            if (p.interactionId != null) {
                if (!busy) return@removeAll true
                if (messages.any { !it.user && it.interactionId == p.interactionId }) return@removeAll true
            }
            // Otherwise ChatPending.done decides from the request id, text, known keys, stored
            // turns and busy flag.
            ChatPending.done(p.requestId, p.text, p.knownKeys, all, busy)
        }
    }

    // A turn still running on the server: poll it to its end.
    private fun watchServerTurn() {
        // At most one watch at a time.
        if (watch?.isActive == true) return
        watch = guard {
            running = true
            try {
                // 150 polls at 2 s each cap the watch at about five minutes.
                for (i in 0 until 150) {
                    delay(2_000)
                    // Stops if the session was cleared, as newChat does.
                    val sid = sessionId ?: break
                    // Only the latest turn is asked for; the poll just reads the session's active
                    // state.
                    val data = obj(session.api("/chat/sessions/$sid/messages?limit=1").data)
                    val active = data?.o("session")?.o("active")
                    // Any state outside the busy set, including a missing one, ends the watch with
                    // a full reload.
                    if (active?.s("state") !in setOf("queued", "running", "executing")) {
                        loadMessages(); break
                    }
                    progress = active?.s("progress").orEmpty()
                }
            } finally { running = false; progress = "" }
        }
    }

    fun send() {
        // Blank input, or a send while another is running, is ignored and the input is kept.
        val text = input.trim()
        if (text.isEmpty() || running) return
        input = ""
        // A fresh request id is made for each new typed message.
        submit(text, newRequestId(), retryOf = null)
    }

    // Request ids are made here and kept with the in-flight bubble, so a retry
    // reuses the same id.
    private fun newRequestId() = "and" + UUID.randomUUID().toString().replace("-", "")

    // Manual retry of an unsent message, reusing its request id.
    fun retry(p: PendingStatement) {
        // Ignored while something is running.
        if (running) return
        // The old utteranceId is passed as the key, so submit replaces the failed bubble instead
        // of adding one.
        submit(p.text, p.requestId ?: newRequestId(), retryOf = p.utteranceId)
    }

    private fun submit(text: String, requestId: String, retryOf: String?) {
        error = null; notice = null
        // New typed bubbles are keyed by request id, e.g. request "andabc" gives key
        // "typed:andabc"; a retry keeps its original key.
        val key = retryOf ?: ("typed:" + requestId)
        val bubble = PendingStatement(
            utteranceId = key, text = text, status = ChatPending.SENDING,
            requestId = requestId,
            knownKeys = knownKeys(), typed = true,
        )
        // The retry flag lets diagnostics tell first sends from retries.
        diag("send", req = requestId, text = text, data = mapOf("retry" to (retryOf != null)))
        // A retry replaces its failed bubble in place rather than stacking a second one.
        val existing = pending.indexOfFirst { it.utteranceId == key }
        // For a new typed message no bubble has the key yet, so it is appended.
        if (existing >= 0) pending[existing] = bubble else pending.add(bubble)
        guard {
            // If no session can be created, the bubble is marked through failed and nothing is
            // sent.
            val sid = try { ensureSession() } catch (e: ApiException) {
                failed(key, e); return@guard
            }
            running = true; progress = "Sending…"
            try {
                val body = buildJsonObject {
                    put("message", text)
                    // The server may hold the request up to 25 s; finishTurn keeps polling if the
                    // turn is still running.
                    put("wait_seconds", 25)
                    put("request_id", requestId)
                }
                val first = session.api("/chat/v1/sessions/$sid/ask", "POST", body)
                // The interaction id from the first answer is stored on the bubble, so a later
                // reply can resolve it.
                updatePending(key, "Working on it…", requestId, obj(first.data)?.s("interaction_id"))
                finishTurn(sid, first)
            } catch (e: ApiException) {
                // Only ApiException marks the bubble; other exceptions reach guard, and the reload
                // below is skipped.
                failed(key, e)
            } finally { running = false; progress = "" }
            // Reload so the stored turns resolve the in-flight bubbles.
            loadMessages()
            // Refreshes the list, since a send can create or retitle a session.
            loadSessions()
        }
    }

    // A soft refusal drops the bubble and shows a notice; anything else marks it unsent.
    private fun failed(id: String, e: ApiException) {
        // An index of -1 makes getOrNull return null, so diagnostics still run when the bubble is
        // gone.
        val i = pending.indexOfFirst { it.utteranceId == id }
        val p = pending.getOrNull(i)
        diag(
            "send_failed", req = p?.requestId,
            data = mapOf("status" to e.status, "kind" to e.kind.name, "error" to e.message)
        )
        // Soft failures remove the bubble and show a notice; others keep it as NOT_SENT for a
        // manual retry.
        if (e.kind == ErrorKind.SOFT) {
            if (i >= 0) pending.removeAt(i)
            notice = e.message
        } else {
            if (i >= 0) pending[i] = pending[i].copy(status = ChatPending.NOT_SENT)
            error = e.message
        }
    }

    fun sendImage(bytes: ByteArray, mime: String, fileName: String) {
        // Ignored while something is running.
        if (running) return
        error = null
        // The MIME type is lowercased before the check, so "IMAGE/PNG" and "image/png" are handled
        // alike.
        if (mime.lowercase() !in CHAT_IMAGE_TYPES) {
            error = "Only photos (JPEG, PNG, WebP, HEIC) can be sent."; return
        }
        // The limit is 10 485 760 bytes; an image of exactly that size is allowed.
        if (bytes.size > 10 * 1024 * 1024) { error = "The image is larger than 10 MB."; return }
        guard {
            // The session is made before running is set, so a failure here leaves running false.
            val sid = ensureSession()
            running = true; progress = "Sending image…"
            try {
                // The image appears on reload as a stored turn.
                session.upload("/media/upload", mapOf("chat_session" to sid), bytes, mime, fileName)
            } finally { running = false; progress = "" }
            // The uploaded image shows up only through this reload.
            loadMessages()
            loadSessions()
        }
    }

    // Link for a stored media item; null when it cannot be had.
    suspend fun mediaLink(src: String): String? = try { session.mediaLink(src) } catch (_: Exception) { null }

    // In-memory image cache keyed by source.
    private val images = ImagesCache()

    // Null when the image cannot be loaded or decoded.
    suspend fun image(src: String): ImageBitmap? {
        // Reads lock the cache too, because a get on an access-ordered LinkedHashMap reorders its
        // entries.
        synchronized(images) { images[src] }?.let { return it }
        // A session end is rethrown; any other load failure gives null.
        val bytes = try { session.media(src) } catch (e: SessionEnded) { throw e } catch (_: Exception) { return null }
        // Decoding runs on Dispatchers.Default.
        val bmp = withContext(Dispatchers.Default) { decodeBitmap(bytes) } ?: return null
        // Only decoded images are cached, so a failed load is tried again on the next call.
        synchronized(images) { images[src] = bmp }
        return bmp
    }

    /**
     * Long-polls the interaction while the answer is HTTP 202 or its state is "running", each poll
     * waiting up to 25 s.
     */
    private suspend fun finishTurn(sid: String, first: ApiResult) {
        var result = first
        while (true) {
            if (result.status == 202 || obj(result.data)?.s("state") == "running") {
                // The loop ends early when the data is missing or has no interaction id.
                val r = obj(result.data) ?: break
                // A blank progress text falls back to "Working…".
                progress = r.s("progress")?.ifBlank { null } ?: "Working…"
                val iid = r.s("interaction_id") ?: break
                result = session.api(
                    "/chat/v1/sessions/$sid/interactions/$iid?wait_seconds=25")
            } else break
        }
        obj(result.data)?.let { r ->
            diag(
                "turn_done", interaction = r.s("interaction_id"), text = r.s("reply"),
                data = mapOf(
                    "state" to r.s("state"), "outcome" to r.s("outcome"), "reason" to r.s("reason")
                )
            )
            // Only the "failed" state sets an error; e.g. with no error text the message is "The
            // chat could not answer. Try again."
            if (r.s("state") == "failed") error = (r.s("error") ?: "The chat could not answer.") + " Try again."
        }
    }

    /**
     * Per action id, a map from step number to the chosen gender, sent with confirm.
     */
    val genderPicks = mutableStateMapOf<String, Map<Int, String>>()

    fun pickGender(plan: Plan, step: Int, gender: String) {
        // No picks yet counts as an empty map.
        val picks = genderPicks[plan.actionId].orEmpty()
        // Picking the same gender again clears it: with {1:"m"}, picking "m" for step 1 gives {},
        // and picking "f" gives {1:"f"}.
        genderPicks[plan.actionId] =
            if (picks[step] == gender) picks - step else picks + (step to gender)
    }

    fun confirm(plan: Plan) = guard {
        // Does nothing without an open session.
        val sid = sessionId ?: return@guard
        running = true; progress = "Saving…"
        try {
            val picks = genderPicks[plan.actionId].orEmpty()
            val body = buildJsonObject {
                put("hash", plan.hash)
                put("wait_seconds", 25)
                // Gender picks travel keyed by step.
                if (picks.isNotEmpty()) put("gender", buildJsonObject {
                    // Step numbers become string keys, e.g. {2:"f"} is sent as {"2":"f"}.
                    for ((k, g) in picks) put(k.toString(), g)
                })
            }
            // The plan hash is sent along with the confirmation.
            val first = session.api("/chat/v1/actions/${plan.actionId}/confirm", "POST", body)
            finishTurn(sid, first)
        } finally { running = false; progress = "" }
        // Runs after the finally block, so the confirmed state and the new turns show once saving
        // ends.
        loadMessages()
    }

    fun cancel(plan: Plan) = guard {
        // No wait is requested; the reload shows the result.
        session.api("/chat/v1/actions/${plan.actionId}/cancel", "POST")
        loadMessages()
    }

    // ── Voice ────────────────────────────────────────────────────────

    private var voice: VoiceClient? = null
    // Every voice session gets a new generation. A late event from a session that has
    // been replaced is dropped.
    private var voiceGen = 0
    /**
     * Becomes true on the "ready" event; until then, push-to-talk presses are only recorded.
     */
    private var voiceReady = false
    /**
     * Time of the last automatic voice restart, used by authLost to allow at most one a minute.
     */
    private var voiceReopenedAt = 0L

    fun startVoice(mode: String) {
        // Ignored when voice is unavailable or a voice session already exists.
        if (!voiceAvailable || voiceMode != null) return
        error = null
        voiceMode = mode; voiceReady = false; voiceState = "Connecting…"
        voicePhase = "connecting"; muted = false
        // The app version and OS release go along with the start event for diagnostics.
        diag("voice_start", data = mapOf(
            "mode" to mode, "app" to "android ${BuildConfig.VERSION_NAME}",
            "os" to Build.VERSION.RELEASE
        ))
        heard.clear()
        // Later starts or stops raise voiceGen, which makes this generation stale.
        val gen = ++voiceGen
        guard {
            try {
                val sid = ensureSession()
                // Gives up if voice was stopped or restarted while the session was being created.
                if (gen != voiceGen || voiceMode != mode) return@guard
                // Declared before it is built, so the event callback can check that it still
                // belongs to the current client.
                lateinit var vc: VoiceClient
                // Events reach onVoiceEvent only while this client is current and its generation
                // is unchanged.
                vc = VoiceClient(scope, voiceUrl, { startVoiceToken() }) { ev ->
                    if (voice === vc && gen == voiceGen) onVoiceEvent(ev)
                }
                voice = vc
                vc.start(sid, mode)
            } catch (e: Exception) {
                // Voice state is reset only if no newer voice session has replaced this one.
                if (gen == voiceGen) { voiceMode = null; voiceState = "" }
                // Rethrown so guard reports the failure.
                throw e
            }
        }
    }

    /** Fetches a fresh token from the session for starting voice. */
    private suspend fun startVoiceToken(): String? = session.freshToken()

    // Voice reported an auth error: try a refresh. If it fails, ask for sign-in; if it
    // works, restart voice at most once a minute so a dead login cannot loop.
    private fun authLost() {
        // The mode is read before stopVoice clears it.
        val mode = voiceMode
        stopVoice()
        scope.launch {
            // An exception during refresh counts as null, which leads to the notice branch.
            val renewed = try { session.refresh() } catch (_: Exception) { null }
            diag("auth_lost", data = mapOf("renewed" to renewed, "mode" to mode))
            val now = System.currentTimeMillis()
            when {
                // Only a refresh answering false asks for sign-in.
                renewed == false -> { error = null; signInNeeded = true }
                // Example: if the last restart was 30 s ago, 30 000 ≤ 60 000, so the user gets the
                // notice instead of a restart.
                renewed == true && mode != null && now - voiceReopenedAt > 60_000 -> {
                    voiceReopenedAt = now; startVoice(mode)
                }
                else -> notice = "Voice stopped. Tap the microphone to start it again."
            }
        }
    }

    fun stopVoice() {
        // Diagnostics are logged only when voice was actually on.
        voiceMode?.let { diag("voice_stop", data = mapOf("mode" to it)) }
        // Raising the generation drops any late callbacks from the old client.
        voiceGen++
        voice?.stop(); voice = null
        voiceMode = null; voiceState = ""; pressing = false; voiceReady = false
    }

    fun toggleLive() {
        // Any other running mode is stopped before live voice starts.
        if (voiceMode == "live") stopVoice() else { if (voiceMode != null) stopVoice(); startVoice("live") }
    }

    // Push-to-talk: pressing overrides open mic. Live voice is stopped and restarted in
    // ptt mode; the press takes effect once voice is ready.
    fun talk(on: Boolean) {
        // The press is recorded first, so a voice session that becomes ready later can still act
        // on it.
        pressing = on
        // stopVoice clears pressing, so it is set again before ptt starts.
        if (on && voiceMode == "live") { stopVoice(); pressing = true }
        // Starting ptt returns at once; the "ready" event forwards the held press.
        if (on && voiceMode == null) { startVoice("ptt"); return }
        // Presses reach the client only in ready ptt mode.
        if (voiceMode == "ptt" && voiceReady) voice?.talk(on)
    }

    /**
     * The new mute state is pushed to the client if one exists and kept for the UI either way.
     */
    fun toggleMute() { muted = !muted; voice?.muted = muted }

    private fun onVoiceEvent(ev: JsonObject) {
        // Events without a type are logged as got_unknown and match no branch.
        val type = ev.s("type") ?: "unknown"
        // Audio events are not logged; the listed fields are removed from the extra data because
        // they already travel as named fields or are left out.
        if (type != "audio") diag(
            "got_$type", u = ev.s("id") ?: ev.s("utteranceId"),
            req = ev.s("requestId"), interaction = ev.s("interactionId"),
            text = ev.s("text") ?: ev.s("message"),
            data = ev.filterKeys { it !in setOf("type", "id", "utteranceId", "requestId", "interactionId", "text", "message", "plan", "pcm") }
        )
        when (type) {
            "ready" -> {
                // Ready switches the phase to listening.
                voiceReady = true; voicePhase = "listening"
                voiceState = if (voiceMode == "ptt") "Hold the microphone and speak" else "Listening…"
                // A press held while connecting takes effect now.
                if (voiceMode == "ptt" && pressing) voice?.talk(true)
            }
            "state" -> {
                val value = ev.s("value")
                // The phase takes any value, while voiceState changes only for the four known
                // ones.
                value?.let { voicePhase = it }
                voiceState = when (value) {
                    "listening" -> if (voiceMode == "ptt") "Hold the microphone and speak" else "Listening…"
                    "hearing" -> "Hearing you…"
                    "thinking" -> "Working on it…"
                    "speaking" -> "Speaking…"
                    else -> voiceState
                }
            }
            "transcript" -> {
                // A transcript without an id gets a random one, so it cannot match a later event.
                val utteranceId = ev.s("id") ?: UUID.randomUUID().toString()
                addHeard(utteranceId, ev.s("text").orEmpty(), "heard")
                // Voice speech becomes a pending statement, like typed text does.
                val i = pending.indexOfFirst { it.utteranceId == utteranceId }
                // A new utterance gets a bubble like a typed one; a known one has its text and
                // request id updated.
                if (i < 0) pending.add(PendingStatement(utteranceId = utteranceId, text = ev.s("text").orEmpty(),
                    status = ChatPending.SENDING, requestId = ev.s("requestId"), knownKeys = knownKeys()))
                else pending[i] = pending[i].copy(text = ev.s("text").orEmpty(),
                    requestId = ev.s("requestId") ?: pending[i].requestId)
            }
            "sent" -> {
                // With no matching utterance id, the last heard entry is marked.
                markHeard("sent", ev.s("utteranceId"))
                updatePending(ev.s("utteranceId"), "Working on it…", ev.s("requestId"), ev.s("interactionId"))
                // Reloads so stored turns can resolve the bubble.
                guard { loadMessages() }
            }
            "appended" -> {
                markHeard("added", ev.s("utteranceId"))
                updatePending(ev.s("utteranceId"), "Added to the current request", ev.s("requestId"), ev.s("interactionId"))
                guard { loadMessages() }
            }
            "merged" -> {
                // The merged utterance leaves both the pending list and the heard list.
                val uid = ev.s("id"); pending.removeAll { it.utteranceId == uid }
                heard.removeAll { it.id == uid }
            }
            "duplicate" -> { addHeard(ev.s("id") ?: UUID.randomUUID().toString(), ev.s("text").orEmpty(), "said before"); pending.removeAll { it.utteranceId == ev.s("id") } }
            "dropped" -> {
                // Dropped speech disappears from both lists.
                val uid = ev.s("id")
                pending.removeAll { it.utteranceId == uid }
                heard.removeAll { it.id == uid }
            }
            "reply" -> {
                // Removes bubbles matching either the interaction id or the request id of the
                // reply.
                val req = ev.s("requestId")
                pending.removeAll { (it.interactionId != null && it.interactionId == ev.s("interactionId")) ||
                    (req != null && it.requestId == req) }
                // Reloads turns and sessions, since the reply may also change the session title.
                guard { loadMessages(); loadSessions() }
            }
            "reconnecting" -> { voiceReady = false; voicePhase = "connecting"; voiceState = "Reconnecting…" }
            "error" -> {
                val req = ev.s("requestId")
                val msg = ev.s("message") ?: "Voice error"
                // An auth failure is handled by authLost().
                if (ev.s("code") == "auth") { authLost(); return }
                // "soft" drops the bubble with a notice, "delivery" marks it NOT_SENT with an
                // error, and other classes only set error.
                when (ev.s("class")) {
                    "soft" -> { pending.removeAll { req != null && it.requestId == req }; notice = msg }
                    "delivery" -> {
                        // Without a request id nothing matches, and only the error is shown.
                        val i = pending.indexOfFirst { req != null && it.requestId == req }
                        if (i >= 0) pending[i] = pending[i].copy(status = ChatPending.NOT_SENT)
                        error = msg
                    }
                    else -> error = msg
                }
            }
            "stopped" -> {
                // Mirrors stopVoice without the voice_stop diagnostic.
                voice?.stop(); voice = null
                voiceMode = null; voiceState = ""; pressing = false; voiceReady = false
                voiceGen++ // late replies from the stopped session are dropped
                // Bubbles that never got an interaction are removed.
                pending.removeAll { it.interactionId == null }
            }
        }
    }

    private fun addHeard(id: String, text: String, status: String) {
        // Blank text is never listed.
        if (text.isBlank()) return
        // An existing entry with the same id moves to the end.
        heard.removeAll { it.id == id }
        heard.add(Heard(id, text, status))
        // Drops the oldest until three remain.
        while (heard.size > 3) heard.removeAt(0)
    }

    private fun markHeard(status: String, utteranceId: String? = null) {
        // An id that is not found, including null, falls back to the last entry; an empty list
        // gives -1 and nothing changes.
        val i = heard.indexOfFirst { it.id == utteranceId }.takeIf { it >= 0 } ?: heard.lastIndex
        if (i >= 0) heard[i] = heard[i].copy(status = status)
    }

    fun close() {
        // Cancels the server-turn watch and the ticker so no more polls run.
        watch?.cancel()
        ticker?.cancel()
        // Voice is stopped only when it is on.
        if (voiceMode != null) stopVoice()
        // Flush remaining diagnostics.
        scope.launch { try { flushDiag() } catch (_: Exception) {} }
    }
}

/** Key -> decoded bitmap, in access order; the least recently used entry is dropped past 60. */
private class ImagesCache : LinkedHashMap<String, ImageBitmap>(64, 0.75f, true) {
    /**
     * Checked after each insertion; the 61st distinct key evicts the least recently used entry,
     * keeping at most 60.
     */
    override fun removeEldestEntry(eldest: MutableMap.MutableEntry<String, ImageBitmap>?) = size > 60
}

/**
 * Returns null when the bytes cannot be decoded; image() calls it on Dispatchers.Default.
 */
private suspend fun decodeBitmap(bytes: ByteArray): ImageBitmap? =
    BitmapFactory.decodeByteArray(bytes, 0, bytes.size)?.asImageBitmap()
