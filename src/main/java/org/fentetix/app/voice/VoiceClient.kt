/*
 * Runs a two-way voice session over a WebSocket. Microphone audio is sent as binary 100 ms PCM
 * frames from one thread. Base64 PCM chunks that arrive in JSON "audio" events are played on
 * another thread through an AudioTrack. start stores the conversation and mode and calls connect,
 * which fetches a token and opens a socket whose open handler sends a "start" message; a "ready"
 * reply starts both threads, and every other event goes to onEvent on the main thread. A
 * generation counter makes callbacks from superseded sockets inert. lost retries with growing
 * delays, and stop or finish tear down through shutdown.
 */
package org.fentetix.app.voice

import android.annotation.SuppressLint
import android.media.AudioAttributes
import android.media.AudioFormat
import android.media.AudioRecord
import android.media.AudioTrack
import android.media.MediaRecorder
import android.media.audiofx.AcousticEchoCanceler
import android.media.audiofx.NoiseSuppressor
import android.util.Base64

import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

import okhttp3.Request
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener

import okio.ByteString.Companion.toByteString

import org.fentetix.app.data.Http
import org.fentetix.app.data.int
import org.fentetix.app.data.koJson
import org.fentetix.app.data.obj
import org.fentetix.app.data.s

class VoiceClient(
    private val scope: CoroutineScope,
    private val url: String,
    private val tokenProvider: suspend () -> String?,
    private val onEvent: (JsonObject) -> Unit
) {
    /**
     * Read by the mic thread, the player thread and the socket callbacks; null while reconnecting,
     * so frames sent meanwhile are simply skipped.
     */
    @Volatile private var socket: WebSocket? = null
    private var recorder: Thread? = null
    private var player: Thread? = null
    private var track: AudioTrack? = null
    /**
     * Pairs of turn number and PCM bytes; a pair with turn -1 and an empty array is the sentinel
     * that ends the player thread.
     */
    private val audio = LinkedBlockingQueue<Pair<Int, ByteArray>>()
    /**
     * Loop flag of the mic thread; shutdown clears it, and the thread exits after its current
     * read.
     */
    @Volatile private var recording = false
    @Volatile private var talking = false
    @Volatile private var closed = false
    /**
     * Counts consecutive losses; it is reset only by a "ready" event and drives both the retry
     * limit and the backoff delay.
     */
    @Volatile private var failures = 0
    /**
     * Audio stamped with a lower turn than this is dropped; the initial -1 lets turn 0 through.
     */
    @Volatile private var lastClearTurn = -1
    // Bumped on every (re)connect and on stop; callbacks from a superseded socket compare against it.
    @Volatile private var generation = 0
    private var tokenJob: Job? = null

    /**
     * Set by start before connect, and read later by onOpen and by the mic thread.
     */
    private var conversationId = ""
    private var mode = "live"

    /** Speaker mute. Muting also drops audio already queued and flushes the track. */
    @Volatile var muted = false
        set(value) {
            field = value
            // Only muting flushes; unmuting just tells the server, and the player resumes with
            // whatever arrives next.
            if (value) {
                audio.clear()
                track?.let { t -> try { t.pause(); t.flush(); t.play() } catch (_: Exception) {} }
            }
            socket?.send(buildJsonObject { put("type", "mute"); put("value", value) }.toString())
        }

    /** Delivers an event to [onEvent] on the main thread; after close only when [final] is set. */
    private fun emit(json: JsonObject, final: Boolean = false) {
        // closed is checked when the coroutine runs on Main, not when emit is called, so an event
        // queued just before a close is dropped unless final.
        scope.launch(Dispatchers.Main) {
            if (final || !closed) onEvent(json)
        }
    }

    fun start(conversationId: String, mode: String) {
        this.conversationId = conversationId
        this.mode = mode
        connect()
        tokenJob = scope.launch(Dispatchers.IO) {
            while (isActive && !closed) {
                // 600000 ms is ten minutes between token refreshes on the open socket.
                delay(600_000L)
                // A failed or null token skips this round, and the loop waits another ten minutes.
                val token = try { tokenProvider() } catch (_: Exception) { null } ?: continue
                socket?.send(buildJsonObject { put("type", "token"); put("token", token) }.toString())
            }
        }
    }

    private fun connect() {
        // The new value makes every earlier connection's callbacks fail their mine() check.
        val gen = ++generation
        // Fetch a fresh token for each connection. A superseded caller still fetches but stops
        // there instead of dialling a duplicate connection.
        scope.launch(Dispatchers.IO) {
            val token = try { tokenProvider() } catch (_: Exception) { null }
            // Checked after the suspending token fetch, because stop or a newer connect may have
            // run meanwhile.
            if (closed || gen != generation) return@launch
            if (token == null) {
                local("error", "Sign in again to use voice.", "auth")
                finish()
                return@launch
            }
            // Evaluated on every callback, so a socket becomes stale as soon as stop runs or
            // another connect starts.
            val mine = { !closed && gen == generation }
            socket = Http.client.newWebSocket(
                Request.Builder().url(url).build(),
                object : WebSocketListener() {
                    override fun onOpen(webSocket: WebSocket, response: Response) {
                        // A socket that opened after being superseded is closed normally without
                        // sending start.
                        if (!mine()) { webSocket.close(1000, null); return }
                        webSocket.send(buildJsonObject {
                            put("type", "start")
                            put("conversationId", conversationId)
                            put("mode", mode)
                            put("token", token)
                        }.toString())
                    }

                    override fun onMessage(webSocket: WebSocket, text: String) {
                        if (!mine()) return
                        val event = try {
                            obj(koJson.parseToJsonElement(text))
                        } catch (_: Exception) {
                            null
                        } ?: return
                        when (s(event, "type")) {
                            "audio" -> {
                                // A missing turn counts as 0.
                                val turn = int(event["turn"]) ?: 0
                                // The fence is applied on arrival: with lastClearTurn 5, a chunk
                                // for turn 4 is dropped and one for turn 5 is queued.
                                if (turn >= lastClearTurn && !muted) {
                                    s(event, "pcm")?.let { b64 ->
                                        audio.offer(turn to Base64.decode(b64, Base64.DEFAULT))
                                    }
                                }
                            }
                            "clear" -> clearAudio(int(event["turn"]) ?: 0)
                            "stopped" -> {
                                // Deliberate stop: this connection must not "recover".
                                closed = true
                                // closed is set first so the following shutdown is final, and
                                // final = true lets the event reach the UI anyway.
                                shutdown()
                                emit(event, final = true)
                            }
                            "ready" -> {
                                // Reset only on genuine success, not on a mere socket open.
                                failures = 0
                                // Both calls return early if their thread is already running, so a
                                // "ready" after a reconnect reuses the threads that survived the
                                // loss.
                                startPlayer(); startRecorder()
                                emit(event)
                            }
                            else -> emit(event)
                        }
                    }

                    override fun onClosing(webSocket: WebSocket, code: Int, reason: String) {
                        // Answers the server's close frame so the close handshake completes and
                        // onClosed follows.
                        webSocket.close(1000, null)
                    }

                    override fun onClosed(webSocket: WebSocket, code: Int, reason: String) {
                        // A close the server started also counts as a loss and is retried; after
                        // stop the generation no longer matches.
                        if (mine()) lost(null)
                    }

                    override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) {
                        // response carries the HTTP status when the WebSocket handshake itself was
                        // refused.
                        if (mine()) lost(response?.code)
                    }
                }
            )
        }
    }

    /** The connection is gone without a [stop]. Recover, or say what happened. */
    private fun lost(httpStatus: Int?) {
        socket = null
        // A 403 will not change on retry.
        if (httpStatus == 403) {
            local("error", "Voice is not allowed from this app (403).")
            finish(); return
        }
        // Backoff trace: the first loss waits 1 s, the second 2 s, the third 4 s, and the fourth
        // ends the session.
        if (++failures > 3) {
            local("error", "Voice connection lost. Check the network and try again.")
            finish(); return
        }
        local("reconnecting")
        // Captured so a stop during the delay, which bumps generation, cancels the reconnect.
        val gen = generation
        scope.launch(Dispatchers.IO) {
            delay(1000L shl (failures - 1))
            if (!closed && gen == generation) connect()
        }
    }

    /**
     * Unlike stop, sends nothing to the server and does not close a socket, since the connection
     * is already gone or refused.
     */
    private fun finish() {
        closed = true
        shutdown()
        emit(buildJsonObject { put("type", "stopped") }, final = true)
    }

    fun talk(on: Boolean) {
        // Ignored outside push-to-talk mode and for repeated calls with the same state.
        if (mode != "ptt" || talking == on) return
        talking = on
        // Pressing to talk drops queued speech and flushes the track without moving the turn fence
        // or sending an interrupt.
        if (on) clearAudio(turn = Int.MAX_VALUE - 1, sendInterrupt = false)
        socket?.send(buildJsonObject { put("type", "talk"); put("value", on) }.toString())
    }

    fun interrupt() {
        socket?.send(buildJsonObject { put("type", "interrupt") }.toString())
    }

    /** Orderly end: ask the server to stop, close the socket, then tear down locally. */
    fun stop() {
        closed = true
        // Makes the current socket's callbacks stale, so the onClosed this close triggers does not
        // start a reconnect.
        generation++
        socket?.send(buildJsonObject { put("type", "stop") }.toString())
        // Called after send, so the "stop" message is queued ahead of the close frame.
        socket?.close(1000, "stop")
        shutdown()
    }

    private fun shutdown() {
        socket = null
        recording = false
        tokenJob?.cancel()
        // The queue is cleared before the sentinel is added, so the player stops at once instead
        // of playing stale audio first.
        audio.clear()
        audio.offer(-1 to ByteArray(0))
    }

    /** Emits a local synthetic event for the UI; an error still arrives after the close it leads to. */
    private fun local(type: String, message: String? = null, code: String? = null) {
        // An error is final, so it still reaches the UI when finish sets closed before the
        // coroutine runs.
        emit(buildJsonObject {
            put("type", type)
            message?.let { put("message", it) }
            code?.let { put("code", it) }
        }, final = type == "error")
    }

    @SuppressLint("MissingPermission")
    private fun startRecorder() {
        if (recording) return
        recording = true
        recorder = Thread {
            val minBuffer = AudioRecord.getMinBufferSize(
                IN_RATE, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT
            )
            val record = try {
                AudioRecord(
                    MediaRecorder.AudioSource.VOICE_COMMUNICATION,
                    IN_RATE, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT,
                    maxOf(minBuffer, FRAME_BYTES * 4)
                )
            } catch (_: Exception) {
                null
            }
            if (record == null || record.state != AudioRecord.STATE_INITIALIZED) {
                local("error", "The microphone is not available.")
                // Ends the whole session when the mic cannot be opened, and says so to the UI.
                stop()
                record?.release()
                emit(buildJsonObject { put("type", "stopped") }, final = true); return@Thread
            }
            // Enable echo cancellation and noise suppression where the device offers them.
            val aec = if (AcousticEchoCanceler.isAvailable())
                AcousticEchoCanceler.create(record.audioSessionId)?.apply { enabled = true } else null
            val ns = if (NoiseSuppressor.isAvailable())
                NoiseSuppressor.create(record.audioSessionId)?.apply { enabled = true } else null
            // FRAME_BYTES is 16000 * 2 / 10 = 3200 bytes.
            val frame = ByteArray(FRAME_BYTES)
            try {
                record.startRecording()
                while (recording) {
                    var filled = 0
                    // read may return fewer bytes than asked, so reads repeat until the frame is
                    // full; a zero or error result leaves a partial frame that is not sent.
                    while (filled < FRAME_BYTES && recording) {
                        val n = record.read(frame, filled, FRAME_BYTES - filled)
                        if (n <= 0) break
                        filled += n
                    }
                    // In live mode every full frame is sent; in push-to-talk mode only while
                    // talking.
                    if (filled == FRAME_BYTES && !closed && (mode == "live" || talking)) {
                        socket?.send(frame.toByteString(0, FRAME_BYTES))
                    }
                }
            } catch (e: Exception) {
                // Reported as a final error event; the finally block still releases the recorder
                // and effects.
                local("error", "The microphone stopped: ${e.message}")
            } finally {
                try { record.stop() } catch (_: Exception) {}
                record.release()
                aec?.release(); ns?.release()
            }
        }.apply { name = "ko-voice-mic"; start() }
    }

    @SuppressLint("WrongConstant")
    private fun startPlayer() {
        if (player != null) return
        val minOut = AudioTrack.getMinBufferSize(
            OUT_RATE, AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT
        )
        val audioTrack = AudioTrack.Builder()
            .setAudioAttributes(AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_ASSISTANT)
                .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
                .build())
            .setAudioFormat(AudioFormat.Builder()
                .setSampleRate(OUT_RATE)
                .setChannelMask(AudioFormat.CHANNEL_OUT_MONO)
                .setEncoding(AudioFormat.ENCODING_PCM_16BIT)
                .build())
            .setBufferSizeInBytes(maxOf(minOut, OUT_RATE))
            .setTransferMode(AudioTrack.MODE_STREAM)
            .build()
        track = audioTrack
        audioTrack.play()
        player = Thread {
            try {
                while (true) {
                    // An empty 30 s wait ends the thread only if there is no socket; otherwise it
                    // keeps waiting.
                    val (turn, bytes) = audio.poll(30, TimeUnit.SECONDS) ?: if (socket == null) break else continue
                    if (turn < 0) break
                    // Rechecked at play time because the fence or mute may have changed after the
                    // chunk was queued.
                    if (turn < lastClearTurn || muted) continue
                    // In streaming mode write blocks while the track buffer is full, which paces
                    // this loop to playback speed.
                    audioTrack.write(bytes, 0, bytes.size)
                }
            } catch (_: Exception) {} finally {
                try { audioTrack.stop() } catch (_: Exception) {}
                audioTrack.release()
                track = null
                // Clearing these lets a later startPlayer build a fresh track and thread.
                player = null
            }
        }.apply { name = "ko-voice-speaker"; start() }
    }

    /**
     * A clear must not only flush audio already queued — audio for that turn that has not been
     * read off the wire yet would overtake it. So the turn is fenced instead, and everything
     * stamped with a turn older than the cleared one is dropped on arrival.
     *
     * `Int.MAX_VALUE - 1` clears the queue without moving the fence.
     */
    private fun clearAudio(
        turn: Int,
        sendInterrupt: Boolean = false
    ) {
        // Any other value moves the fence, so later chunks stamped with older turns are dropped
        // both on arrival and in the player.
        if (turn != Int.MAX_VALUE - 1) lastClearTurn = turn
        audio.clear()
        // pause, flush and play discard audio already written to the track but not yet played.
        track?.let { t -> try { t.pause(); t.flush(); t.play() } catch (_: Exception) {} }
        if (sendInterrupt) interrupt()
    }

    companion object {
        const val IN_RATE = 16000
        /**
         * Playback runs at 24 kHz while capture runs at 16 kHz.
         */
        const val OUT_RATE = 24000
        const val FRAME_BYTES = IN_RATE * 2 / 10   // 100 ms of 16 kHz mono s16le
    }
}
