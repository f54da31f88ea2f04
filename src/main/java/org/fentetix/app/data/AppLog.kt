package org.fentetix.app.data

import android.content.Context
import android.content.SharedPreferences
import java.time.Instant
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.fentetix.app.BuildConfig

/**
 * Background app-log queue, POSTed to [URL]. Messages, details and API paths are scrubbed
 * before queueing. [debugOn] gates ONLY `debug` entries; warn/error capture unconditionally.
 * Entries are queued with the server + username in effect, batched per domain and flushed
 * every ~60s; a failed POST keeps the queue, and undelivered entries persist in
 * SharedPreferences across launches (bounded to MAX_QUEUE).
 */
object AppLog {

    val URL: String = System.getProperty("fentetix.applog.url", "https://app-logs.example/api/app-logs")
    private const val BATCH = 50
    private const val MAX_QUEUE = 300

    private var prefs: SharedPreferences? = null
    @Volatile private var server: String? = null   // bare server host
    @Volatile private var username: String? = null
    @Volatile var screen: String? = null
    private var installId = ""
    private val lock = Mutex()
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    /** Short timeouts: a stalled POST would otherwise hold the lock. */
    private val client by lazy {
        OkHttpClient.Builder()
            .connectTimeout(2, TimeUnit.SECONDS)
            .readTimeout(3, TimeUnit.SECONDS)
            .writeTimeout(3, TimeUnit.SECONDS)
            .callTimeout(5, TimeUnit.SECONDS)
            .build()
    }

    fun init(context: Context) {
        // Repeated calls return here, so the crash handler is installed and the flush loop started
        // only once.
        if (prefs != null) return
        prefs = context.getSharedPreferences("ko_app_logs", Context.MODE_PRIVATE)
        installId = Network.deviceId(context)
        // Crashes never get lost: capture, queue synchronously (commit), then pass to the previous handler.
        val prior = Thread.getDefaultUncaughtExceptionHandler()
        Thread.setDefaultUncaughtExceptionHandler { t, e ->
            add(entry(level = "error", kind = "crash", message = e.toString(),
                detail = e.stackTraceToString().take(8000)), commit = true)
            // The crash is queued first, then the previous handler still runs.
            prior?.uncaughtException(t, e)
        }
        // The first flush runs at once, sending entries persisted by earlier launches without
        // waiting 60s.
        scope.launch { flush(); while (true) { delay(60_000); flush() } }
    }

    /** Attribute subsequent entries to this server and user. */
    fun context(serverUrl: String?, user: String?) {
        server = LogText.host(serverUrl)
        username = user?.takeIf { it.isNotBlank() }
    }

    /** Persisted debug toggle; gates debug entries only. */
    var debugOn: Boolean
        get() = prefs?.getBoolean("debug", false) ?: false
        set(v) { prefs?.edit()?.putBoolean("debug", v)?.apply() }

    fun error(kind: String, message: String, detail: String? = null, apiPath: String? = null, status: Int? = null) =
        add(entry(level = "error", kind = kind, message = message, detail = detail, apiPath = apiPath, status = status))

    fun warn(kind: String, message: String, detail: String? = null, apiPath: String? = null, status: Int? = null) =
        add(entry(level = "warn", kind = kind, message = message, detail = detail, apiPath = apiPath, status = status))

    /** Recorded only while [debugOn] is set. */
    fun debug(message: String, apiPath: String? = null, status: Int? = null) {
        if (debugOn) add(entry(level = "debug", kind = "debug", message = message, apiPath = apiPath, status = status))
    }

    private fun entry(level: String, kind: String, message: String, detail: String? = null,
                      apiPath: String? = null, status: Int? = null) = buildJsonObject {
        put("level", level)
        put("kind", kind)
        put("message", LogText.scrub(message))
        detail?.let { put("detail", LogText.scrub(it, 8000)) }
        apiPath?.let { put("api_path", LogText.path(it)) }
        status?.let { put("http_status", it) }
        screen?.let { put("screen", it) }
        username?.let { put("username", it) }
        server?.let { put("server", it) }
        put("at", Instant.now().toString())
    }

    // ── persistent queue ──
    private fun queue(): MutableList<JsonObject> = try {
        (koJson.parseToJsonElement(prefs?.getString("queue", "[]") ?: "[]") as? JsonArray)
            ?.mapNotNull { it as? JsonObject }?.toMutableList() ?: mutableListOf()
    } catch (e: Exception) { mutableListOf() }

    private fun save(list: List<JsonObject>, commit: Boolean = false) {
        // Only the newest MAX_QUEUE entries are kept; with 301 queued, the oldest is dropped.
        val e = prefs?.edit()?.putString("queue", JsonArray(list.takeLast(MAX_QUEUE)).toString()) ?: return
        if (commit) e.commit() else e.apply()
    }

    private fun add(e: JsonObject, commit: Boolean = false) {
        // Before init, entries are discarded rather than held in memory.
        if (prefs == null) return
        // The crash path skips the lock and uses commit, so the write finishes before the process
        // dies.
        if (commit) { save(queue() + e, commit = true); return }   // crash path: synchronously durable
        scope.launch { lock.withLock { save(queue() + e) } }
    }

    suspend fun flush() {
        if (prefs == null) return
        lock.withLock {
            val all = queue()
            // This return leaves flush; withLock still releases the lock.
            if (all.isEmpty()) return
            // Batch the first server's entries; other domains stay queued for the next flush.
            val key = str(all.first()["server"])
            // At most BATCH entries per flush, all sharing the first entry's server value.
            val batch = all.filter { str(it["server"]) == key }
                .take(BATCH)
            val body = buildJsonObject {
                put("platform", "android")
                put("install_id", installId)
                put("app_version", BuildConfig.VERSION_NAME)
                put("os_version", "Android ${android.os.Build.VERSION.RELEASE}")
                put("device_model", listOf(android.os.Build.MANUFACTURER, android.os.Build.MODEL)
                    .joinToString(" ").take(120))
                key?.let { put("server_domain", it) }
                // The server is sent once as server_domain, so it is removed from each entry.
                put("entries", buildJsonArray { for (e in batch) { add(JsonObject(e - "server")) } })
            }
            val sent = try {
                val req = Request.Builder().url(URL)
                    .post(body.toString().toRequestBody("text/plain".toMediaType())).build()
                // Only a 200 counts as delivered; any other status or exception leaves the batch
                // queued for the next flush.
                client.newCall(req).execute().use { it.code == 200 }
            } catch (e: Exception) { false }
            // The queue is re-read so a crash entry committed outside the lock during the POST is
            // kept. Removal is by value, so any queued entry equal to a sent one is dropped too.
            if (sent) save(queue().filter { it !in batch })
        }
    }
}
