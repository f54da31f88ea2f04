/**
 * The stand-in for the app's server, chat part: a test/run replacement, not the product. Chat sessions,
 * turns run in the background (who is / add / slow / echo), plans confirmed or cancelled, media
 * upload and links, and the voice WebSocket, all in one store under the server's lock.
 */
package org.fentetix.stub

import java.security.MessageDigest
import java.util.Base64
import java.util.Locale
import java.util.concurrent.CountDownLatch
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicInteger
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.MultipartReader
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okhttp3.mockwebserver.MockResponse
import okio.Buffer
import okio.ByteString

internal class StubChat(private val srv: StubServer) {
    private val lock: Any get() = srv.lock
    private val pool = Executors.newCachedThreadPool { r -> Thread(r, "stub-chat").apply { isDaemon = true } }

    private class Session(val id: String, val owner: String, val order: Int) {
        var title = "New chat"
        val turns = mutableListOf<Turn>()
    }
    private class Turn(
        val id: String, val sequence: Int, val type: String, val content: String, val interactionId: String,
        val requestId: String? = null, val actionId: String? = null, val outcome: String? = null,
        val media: JsonObject? = null, val cards: List<JsonObject>? = null,
    ) {
        fun json() = jo(
            "_id" to id, "sequence" to sequence, "type" to type, "content" to content, "interaction_id" to interactionId,
            "request_id" to requestId, "action_id" to actionId, "outcome" to outcome, "media" to media, "cards" to cards,
        )
    }
    private class Interaction(val id: String, val sessionId: String) {
        var state = "running"
        var progress = "Thinking…"
        var reply: String? = null
        var outcome: String? = null
        val done = CountDownLatch(1)
    }
    private class Action(
        val id: String, val sessionId: String, val interactionId: String, val steps: List<JsonObject>, val hash: String,
        var state: String = "pending",
    ) {
        val names get() = steps.map { it.str("with").orEmpty() }
        fun json() = jo(
            "_id" to id, "interaction_id" to interactionId, "state" to state, "summary" to "Add " + both(names),
            "hash" to hash, "preview" to steps,
        )
    }
    private class Person(val id: String, val name: String, val gender: String? = null)
    private class Media(val id: String, val owner: String, val bytes: ByteArray, val mime: String)

    private val sessions = LinkedHashMap<String, Session>()
    private val interactions = HashMap<String, Interaction>()
    private val actions = LinkedHashMap<String, Action>()
    private val persons = LinkedHashMap<String, Person>()   // by lower-case name
    private val media = HashMap<String, Media>()
    private val sigs = HashMap<String, String>()            // sig -> media id
    private var order = 0

    fun close() { pool.shutdownNow() }

    /** Runs [block] in the background; an interrupt from [close] or a failure ends it quietly. */
    private fun later(block: () -> Unit) = pool.execute { try { block() } catch (_: Exception) {} }

    fun route(c: StubServer.Call, method: String, seg: List<String>): MockResponse {
        fun at(vararg parts: String) = seg.size == parts.size && parts.indices.all { parts[it] == "*" || parts[it] == seg[it] }
        if (method == "GET" && at("voice")) return MockResponse().withWebSocketUpgrade(Voice())
        if (method == "GET" && (at("media", "*") || at("media", "*", "t"))) return mediaBytes(c, seg[1])
        val u = c.user()
        return when {
            method == "GET" && at("api", "chat", "config") -> ok(jo(
                "enabled" to true, "person" to jo("name" to u.name),
                "voice" to jo("enabled" to true, "url" to srv.voiceUrl),
            ))
            method == "GET" && at("api", "chat", "v1", "sessions") -> synchronized(lock) {
                ok(j(sessions.values.filter { it.owner == u.id }.sortedByDescending { it.order }
                    .map { jo("session_id" to it.id, "title" to it.title) }))
            }
            method == "POST" && at("api", "chat", "v1", "sessions") -> synchronized(lock) {
                val s = Session(StubServer.hex(12), u.id, ++order)
                sessions[s.id] = s
                ok(jo("session_id" to s.id))
            }
            method == "GET" && at("api", "chat", "sessions", "*", "messages") -> synchronized(lock) {
                val s = own(u, seg[3])
                val n = c.q("limit")?.toIntOrNull()?.coerceAtLeast(0) ?: 60
                val running = interactions.values.lastOrNull { it.sessionId == s.id && it.state == "running" }
                ok(jo(
                    "session" to jo("title" to s.title, "active" to running?.let { jo("state" to "running", "progress" to it.progress) }),
                    "messages" to s.turns.takeLast(n).map { it.json() },
                    "actions" to actions.values.filter { it.sessionId == s.id }.map { it.json() },
                ))
            }
            method == "POST" && at("api", "chat", "v1", "sessions", "*", "ask") -> ask(c, u, seg[4])
            method == "GET" && at("api", "chat", "v1", "sessions", "*", "interactions", "*") -> {
                val inter = synchronized(lock) {
                    own(u, seg[4])
                    interactions[seg[6]]?.takeIf { it.sessionId == seg[4] } ?: refuse(404, "No such request.")
                }
                answerOf(inter, c.q("wait_seconds")?.toDoubleOrNull())
            }
            method == "POST" && at("api", "chat", "v1", "actions", "*", "confirm") -> confirm(c, u, seg[4])
            method == "POST" && at("api", "chat", "v1", "actions", "*", "cancel") -> synchronized(lock) {
                val a = action(u, seg[4])
                val s = sessions.getValue(a.sessionId)
                a.state = "cancelled"
                addTurn(s, "reply", "Cancelled. Nothing was saved.", a.interactionId, outcome = "cancelled")
                ok(jo("_id" to a.id, "state" to a.state))
            }
            method == "POST" && at("media", "upload") -> upload(c, u)
            method == "POST" && at("media", "*", "link") -> synchronized(lock) {
                val m = media[seg[1]]?.takeIf { it.owner == u.id } ?: refuse(404, "No such file.")
                val sig = StubServer.hex(16)
                sigs[sig] = m.id
                ok(jo("url" to "/media/${m.id}?sig=$sig"))
            }
            else -> fail(404, "Not found.")
        }
    }

    // ── turns ──
    private fun ask(c: StubServer.Call, u: StubAccount, sid: String): MockResponse {
        val text = c.s("message")?.trim().orEmpty()
        val requestId = c.s("request_id")
        val inter = synchronized(lock) {
            val s = own(u, sid)
            if (text.isEmpty()) refuse(400, "Type a message.")
            // A retry with the same request id finds the turn it stored before.
            s.turns.firstOrNull { requestId != null && it.requestId == requestId }
                ?.let { t -> interactions[t.interactionId]?.let { return@synchronized it } }
            if (srv.failAsks > 0) { srv.failAsks--; refuse(503, "The chat cannot answer right now.") }
            startTurn(s, text, requestId)
        }
        return answerOf(inter, c.body["wait_seconds"].num())
    }

    /** Stores the user turn and runs the answer in the background (call under [lock]). */
    private fun startTurn(s: Session, text: String, requestId: String?): Interaction {
        val inter = Interaction(StubServer.hex(12), s.id)
        interactions[inter.id] = inter
        addTurn(s, "query", text, inter.id, requestId = requestId)
        if (s.title == "New chat") s.title = text.take(40)
        later { answer(s, text, inter) }
        return inter
    }

    private fun answer(s: Session, text: String, inter: Interaction) {
        if (text.contains("slow", true)) Thread.sleep(3000)
        val who = Regex("^who is\\s+(.+?)[?.!\\s]*$", RegexOption.IGNORE_CASE).find(text)
        val add = Regex("^add\\s+(.+?)[.!\\s]*$", RegexOption.IGNORE_CASE).find(text)
        synchronized(lock) {
            when {
                who != null -> {
                    val name = who.groupValues[1].trim()
                    val p = persons.getOrPut(name.lowercase()) { Person(srv.newId(), name) }
                    val card = jo(
                        "id" to p.id, "name" to p.name, "kind" to "Person",
                        "facts" to listOfNotNull(
                            jo("label" to "Network", "value" to "Stub Site"),
                            p.gender?.let { jo("label" to "Gender", "value" to it) },
                        ),
                        "desc" to "A person in Stub Site.",
                    )
                    finish(s, inter, "[${p.name}](/entity/${p.id}) is a person in Stub Site.", cards = listOf(card))
                }
                add != null -> {
                    val names = add.groupValues[1].split(Regex("\\s*,\\s*|\\s+and\\s+")).map { it.trim() }.filter { it.isNotEmpty() }
                    val steps = names.map { n ->
                        jo(
                            "title" to "Add person", "with" to n, "mode" to "new", "visibility" to "Public-Read",
                            "value" to jo("t" to "R", "v" to n, "id" to srv.newId()), "ask_gender" to true,
                        )
                    }
                    val hash = MessageDigest.getInstance("SHA-256").digest(JsonArray(steps).toString().toByteArray())
                        .joinToString("") { "%02x".format(it) }
                    val a = Action(StubServer.hex(12), s.id, inter.id, steps, hash)
                    actions[a.id] = a
                    finish(s, inter, "Here is the plan: add ${both(names)}. Confirm to save it.", actionId = a.id)
                }
                else -> finish(s, inter, "You said: $text")
            }
        }
    }

    private fun confirm(c: StubServer.Call, u: StubAccount, id: String): MockResponse {
        val inter = synchronized(lock) {
            val a = action(u, id)
            if (c.s("hash") != a.hash) refuse(409, "The plan has changed. Look at it again.")
            val genders = (c.body["gender"] as? JsonObject).orEmpty().mapNotNull { (k, v) ->
                val g = (v as? JsonPrimitive)?.content?.takeIf { it == "male" || it == "female" }
                k.toIntOrNull()?.let { i -> g?.let { i to it } }
            }.toMap()
            a.state = "executing"
            val s = sessions.getValue(a.sessionId)
            val inter = Interaction(StubServer.hex(12), s.id).also { it.progress = "Saving…"; interactions[it.id] = it }
            later {
                synchronized(lock) {
                    val added = a.steps.mapIndexed { i, step ->
                        val name = step.str("with").orEmpty()
                        persons[name.lowercase()] = Person((step["value"] as JsonObject).str("id").orEmpty(), name, genders[i])
                        name + (genders[i]?.let { " ($it)" } ?: "")
                    }
                    a.state = "done"
                    finish(s, inter, "Added ${both(added)}.")
                }
            }
            inter
        }
        return answerOf(inter, c.body["wait_seconds"].num())
    }

    /** The caller's pending plan; 404 when it is not theirs, 409 when it is no longer pending. */
    private fun action(u: StubAccount, id: String): Action {
        val a = actions[id]?.takeIf { sessions[it.sessionId]?.owner == u.id } ?: refuse(404, "No such plan.")
        if (a.state != "pending") refuse(409, "This plan is ${a.state} already.")
        return a
    }

    /** Waits at most min(wait, 1) s for the turn: 200 when done, else 202 running. */
    private fun answerOf(inter: Interaction, waitSeconds: Double?): MockResponse {
        inter.done.await(((waitSeconds ?: 0.0).coerceIn(0.0, 1.0) * 1000).toLong(), TimeUnit.MILLISECONDS)
        return synchronized(lock) {
            if (inter.state == "running") ok(jo("interaction_id" to inter.id, "state" to "running", "progress" to inter.progress), 202)
            else ok(jo("interaction_id" to inter.id, "state" to inter.state, "reply" to inter.reply, "outcome" to inter.outcome))
        }
    }

    private fun addTurn(
        s: Session, type: String, content: String, interactionId: String, requestId: String? = null,
        actionId: String? = null, outcome: String? = null, media: JsonObject? = null, cards: List<JsonObject>? = null,
    ) {
        s.turns += Turn(StubServer.hex(12), s.turns.size + 1, type, content, interactionId, requestId, actionId, outcome, media, cards)
    }

    /** Stores the reply turn and ends the interaction (call under [lock]). */
    private fun finish(s: Session, inter: Interaction, reply: String, actionId: String? = null, cards: List<JsonObject>? = null) {
        addTurn(s, "reply", reply, inter.id, actionId = actionId, cards = cards)
        inter.state = "done"
        inter.reply = reply
        inter.done.countDown()
    }

    private fun own(u: StubAccount, sid: String): Session =
        sessions[sid]?.takeIf { it.owner == u.id } ?: refuse(404, "No such chat.")

    // ── media ──
    private fun upload(c: StubServer.Call, u: StubAccount): MockResponse {
        val boundary = c.req.getHeader("Content-Type")?.toMediaTypeOrNull()?.parameter("boundary")
            ?: refuse(400, "Send the photo as a form.")
        var bytes: ByteArray? = null
        var mime = "application/octet-stream"
        val fields = HashMap<String, String>()
        MultipartReader(c.req.body.clone(), boundary).use { r ->
            while (true) {
                val part = r.nextPart() ?: break
                val name = Regex("(?:^|;)\\s*name=\"([^\"]*)\"").find(part.headers["Content-Disposition"].orEmpty())?.groupValues?.get(1)
                if (name == "file") {
                    bytes = part.body.readByteArray()
                    part.headers["Content-Type"]?.let { mime = it }
                } else if (name != null) fields[name] = part.body.readUtf8()
            }
        }
        val data = bytes ?: refuse(400, "No photo was sent.")
        return synchronized(lock) {
            val s = own(u, fields["chat_session"].orEmpty())
            val m = Media(StubServer.hex(12), u.id, data, mime)
            media[m.id] = m
            val inter = Interaction(StubServer.hex(12), s.id).also { interactions[it.id] = it }
            val md = jo("id" to m.id, "n" to 1, "src" to "/media/${m.id}", "thumb" to "/media/${m.id}/t")
            addTurn(s, "query", "", inter.id, media = md)
            if (s.title == "New chat") s.title = "Photo"
            finish(s, inter, "I got your photo (${data.size} bytes).")
            ok(md)
        }
    }

    /** The bytes, for the owner's bearer or a valid sig from a link. */
    private fun mediaBytes(c: StubServer.Call, id: String): MockResponse = synchronized(lock) {
        val m = media[id] ?: refuse(404, "No such file.")
        val bySig = c.q("sig")?.let { sigs[it] == id } == true
        if (!bySig) {
            val u = c.bearer() ?: refuse(401, "Sign in again.")
            if (u.id != m.owner) refuse(404, "No such file.")
        }
        MockResponse().setHeader("Content-Type", m.mime).setBody(Buffer().write(m.bytes))
    }

    // ── voice ──
    /** One voice connection: start checks the token, utterances become turns of the conversation. */
    private inner class Voice : WebSocketListener() {
        private var userId: String? = null
        private var sid: String? = null
        private var mode = "ptt"
        private var talking = false
        @Volatile private var muted = false
        private var frames = 0
        private var bytes = 0L
        private var utterances = 0
        private val turns = AtomicInteger()

        private fun WebSocket.send(o: JsonObject) = send(o.toString())

        override fun onMessage(webSocket: WebSocket, text: String) {
            val m = try { Json.parseToJsonElement(text) as? JsonObject } catch (_: Exception) { null } ?: return
            when (m.str("type")) {
                "start" -> {
                    val u = srv.userByAccess(m.str("token").orEmpty())
                    if (u == null) {
                        webSocket.send(jo("type" to "error", "code" to "auth", "message" to "Sign in again to use voice."))
                        webSocket.close(1000, "auth")
                        return
                    }
                    val s = synchronized(lock) { sessions[m.str("conversationId").orEmpty()]?.takeIf { it.owner == u.id } }
                    if (s == null) {
                        webSocket.send(jo("type" to "error", "message" to "This chat is not there."))
                        webSocket.close(1000, "no chat")
                        return
                    }
                    userId = u.id
                    sid = s.id
                    mode = if (m.str("mode") == "live") "live" else "ptt"
                    webSocket.send(jo("type" to "ready"))
                    webSocket.send(jo("type" to "state", "value" to "listening"))
                }
                "talk" -> {
                    if (userId == null) return
                    if (m["value"].bool() == true) { talking = true; frames = 0; bytes = 0 }
                    else if (talking) { talking = false; if (bytes > 0) utterance(webSocket) }
                }
                "mute" -> muted = m["value"].bool() == true
                "token" -> if (srv.userByAccess(m.str("token").orEmpty())?.id != userId) {
                    webSocket.send(jo("type" to "error", "code" to "auth", "message" to "Sign in again to use voice."))
                    webSocket.close(1000, "auth")
                }
                "interrupt" -> webSocket.send(jo("type" to "clear", "turn" to turns.get() + 1))
                "stop" -> {
                    webSocket.send(jo("type" to "stopped"))
                    webSocket.close(1000, "stop")
                }
            }
        }

        override fun onMessage(webSocket: WebSocket, bytes: ByteString) {
            if (userId == null || (mode == "ptt" && !talking)) return
            frames++
            this.bytes += bytes.size
            if (mode == "live" && frames >= 10) utterance(webSocket)
        }

        override fun onClosing(webSocket: WebSocket, code: Int, reason: String) {
            webSocket.close(1000, null)
        }

        private fun utterance(ws: WebSocket) {
            val text = String.format(Locale.ROOT, "(%.1f s of audio)", bytes / 32000.0)
            frames = 0
            bytes = 0
            val uid = "utt" + (++utterances)
            ws.send(jo("type" to "transcript", "id" to uid, "text" to text))
            val requestId = "voice" + StubServer.hex(8)
            val inter = synchronized(lock) { startTurn(sessions[sid.orEmpty()] ?: return, text, requestId) }
            ws.send(jo("type" to "sent", "utteranceId" to uid, "requestId" to requestId, "interactionId" to inter.id))
            ws.send(jo("type" to "state", "value" to "thinking"))
            val turn = turns.incrementAndGet()
            later {
                inter.done.await(30, TimeUnit.SECONDS)
                val reply = synchronized(lock) { inter.reply }
                ws.send(jo("type" to "reply", "requestId" to requestId, "interactionId" to inter.id, "text" to reply))
                if (!muted) ws.send(jo("type" to "audio", "turn" to turn, "pcm" to Base64.getEncoder().encodeToString(ByteArray(4800))))
                ws.send(jo("type" to "state", "value" to "listening"))
            }
        }
    }

    private companion object {
        /** "A", "A and B", "A, B and C". */
        fun both(items: List<String>): String =
            if (items.size < 2) items.joinToString("") else items.dropLast(1).joinToString(", ") + " and " + items.last()
    }
}
