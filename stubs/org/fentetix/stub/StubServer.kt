/**
 * The stand-in for the app's server: a small working replacement used by the app's Robolectric tests
 * and by the run command. It is a test/run replacement, not the product. It serves one site over https
 * on 127.0.0.1 (API.md): manifest, network list, sign-in, registration, codes, account, messages,
 * questions, diagnostics and app logs here; chat, media and voice in StubChat.kt.
 */
package org.fentetix.stub

import java.awt.BasicStroke
import java.awt.Color
import java.awt.Font
import java.awt.RenderingHints
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.io.Closeable
import java.io.File
import java.net.InetAddress
import java.net.URLEncoder
import java.security.KeyStore
import java.security.MessageDigest
import java.security.SecureRandom
import java.time.Instant
import java.time.LocalDate
import java.util.Base64
import javax.imageio.ImageIO
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.doubleOrNull
import okhttp3.HttpUrl
import okhttp3.Protocol
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import okhttp3.tls.HandshakeCertificates
import okhttp3.tls.HeldCertificate
import okio.Buffer

/** A code the stand-in "sent": [to] is the email or mobile, [purpose] one of
 *  login, reset, register, mobile, email_change. */
data class Sent(val to: String, val purpose: String, val code: String)

/** A snapshot of one account of the stand-in. */
data class StubAccount(
    val id: String,
    val username: String,
    val password: String,
    val email: String,
    val emailVerified: Boolean,
    val name: String,
    val mobile: String? = null,
    val mobileVerified: Boolean = false,
    val dob: String? = null,
    val deleted: Boolean = false,
)

/** The stand-in for the app's server (see the file comment). [start] it, point the app at [manifestUrl]. */
class StubServer : Closeable {
    private val server = MockWebServer()
    internal val lock = Any()
    @Volatile private var port = -1
    private val deploymentId = "stub-" + hex(4)
    internal val chat = StubChat(this)

    val site: String get() { check(port > 0) { "StubServer not started" }; return "https://127.0.0.1:$port" }
    val manifestUrl: String get() = "$site/api/app/manifest"
    internal val voiceUrl: String get() = "wss://127.0.0.1:$port/voice"

    // ── knobs ──
    @Volatile var minAppVersion: String = "1.0.0"
    @Volatile var networksFail: Boolean = false
    /** When set, any /api call whose X-KO-App-Version is older answers 426. */
    @Volatile var requireAppVersion: String? = null
    @Volatile var closedAccess: Boolean = false
    /** The next N asks answer 503. */
    @Volatile var failAsks: Int = 0
    @Volatile var pendingRequests: Int = 0
    @Volatile var pendingReviews: Int = 0
    @Volatile var askDob: Boolean = false
    @Volatile var diagOn: Boolean = true

    // ── state (all under [lock]) ──
    private val accounts = LinkedHashMap<String, StubAccount>()
    private class Grant(val userId: String, var refresh: String, var access: String)
    private val grants = mutableListOf<Grant>()
    private val sent = mutableListOf<Sent>()
    private val captchas = HashMap<String, String>()
    private val usedCaptchas = HashSet<String>()
    @Volatile private var lastCaptcha: String? = null
    private class Code(
        val id: String, val purpose: String, val userId: String?, val to: String, var code: String,
        var mobileCode: String? = null, var tries: Int = 0, var done: Boolean = false,
    )
    private val codes = HashMap<String, Code>()
    private class Registration(
        val id: String, val name: String, val username: String, val email: String, val mobile: String?,
        val password: String, val dob: String?, val emailCode: String, var mobileCode: String?,
        var tries: Int = 0, var done: Boolean = false,
    )
    private val registrations = HashMap<String, Registration>()
    private val googleStates = HashMap<String, String>()      // state -> code_challenge
    private class PairCode(val userId: String, val challenge: String?)
    private val pairs = HashMap<String, PairCode>()
    private class Msg(
        val id: String, val at: String, val from: String, val userId: String, val text: String, var read: Boolean,
        val alert: Boolean, val link: String?, val type: String?, val about: Pair<String, String>?,
    )
    private val messages = mutableListOf<Msg>()
    private class Question(val id: String, val userId: String, val text: String, val choices: List<String>)
    private val questions = mutableListOf<Question>()
    private val answered = mutableListOf<Pair<String, String>>()
    private val removed = mutableListOf<String>()
    private val diag = mutableListOf<JsonElement>()
    private val logs = mutableListOf<JsonObject>()
    private val seen = mutableListOf<String>()
    private var nextId = 1000

    // ── test access ──
    val outbox: List<Sent> get() = synchronized(lock) { sent.toList() }
    fun lastCode(to: String): String =
        synchronized(lock) { sent.lastOrNull { it.to.equals(to, true) }?.code } ?: error("No code was sent to $to")
    fun captchaText(random: String): String? = synchronized(lock) { captchas[random] }
    val lastCaptchaText: String? get() = lastCaptcha
    val answers: List<Pair<String, String>> get() = synchronized(lock) { answered.toList() }
    val removedQuestions: List<String> get() = synchronized(lock) { removed.toList() }
    val appLogs: List<JsonObject> get() = synchronized(lock) { logs.toList() }
    val diagEntries: List<JsonElement> get() = synchronized(lock) { diag.toList() }
    /** Every request path seen (no query), in order. */
    val paths: List<String> get() = synchronized(lock) { seen.toList() }

    fun addAccount(username: String, password: String, email: String, name: String = username, mobile: String? = null): StubAccount =
        synchronized(lock) {
            val a = StubAccount(newId(), username, password, email, true, name, mobile, mobile != null)
            accounts[a.id] = a
            a
        }

    /** The account by username or email, deleted ones included; null when there is none. */
    fun account(username: String): StubAccount? = synchronized(lock) {
        accounts.values.lastOrNull { it.username.equals(username, true) || it.email.equals(username, true) }
    }

    fun endSessions(username: String) {
        synchronized(lock) { val a = account(username) ?: return; grants.removeAll { it.userId == a.id } }
    }

    fun postMessage(
        to: String, text: String, from: String = "Stub Site", alert: Boolean = false, link: String? = null,
        type: String? = null, about: Pair<String, String>? = null,
    ): String = synchronized(lock) {
        val a = live(to) ?: error("No account $to")
        val m = Msg(hex(12), Instant.now().toString(), from, a.id, text, false, alert, link, type, about)
        messages += m
        m.id
    }

    fun addQuestion(username: String, text: String, choices: List<String> = emptyList()): String = synchronized(lock) {
        val a = live(username) ?: error("No account $username")
        val q = Question("q" + newId(), a.id, text, choices)
        questions += q
        q.id
    }

    // ── lifecycle ──
    fun start(): StubServer {
        val ca = sharedCa()
        val cert = HeldCertificate.Builder().signedBy(ca).addSubjectAlternativeName("127.0.0.1").build()
        server.useHttps(HandshakeCertificates.Builder().heldCertificate(cert, ca.certificate).build().sslSocketFactory(), false)
        server.protocols = listOf(Protocol.HTTP_1_1)
        server.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest): MockResponse = handle(request)
        }
        server.start(InetAddress.getByName("127.0.0.1"), 0)
        port = server.port
        System.setProperty("fentetix.networks.url", "$site/api/get-networks")
        System.setProperty("fentetix.applog.url", "$site/api/app-logs")
        return this
    }

    override fun close() {
        chat.close()
        try { server.shutdown() } catch (_: Exception) {}
    }

    // ── routing ──
    private fun handle(req: RecordedRequest): MockResponse {
        val url = req.requestUrl ?: return fail(400, "Bad request.")
        val path = url.encodedPath
        synchronized(lock) { seen += path }
        return try {
            val need = requireAppVersion
            val have = req.getHeader("X-KO-App-Version")
            if (need != null && have != null && path.startsWith("/api/") && compareVersions(have, need) < 0) {
                return fail(426, "Update the app.", jo("app_download_url" to "$site/download"))
            }
            route(Call(req, url), req.method ?: "GET", path)
        } catch (e: Refused) {
            fail(e.status, e.message ?: "Request failed.")
        } catch (e: Exception) {
            fail(500, "Stub error: $e")
        }
    }

    internal inner class Call(val req: RecordedRequest, val url: HttpUrl) {
        val body: JsonObject by lazy {
            try { Json.parseToJsonElement(req.body.clone().readUtf8()) as? JsonObject } catch (_: Exception) { null }
                ?: JsonObject(emptyMap())
        }
        fun s(k: String): String? = body.str(k)
        fun q(k: String): String? = url.queryParameter(k)
        /** The signed-in account of the bearer token; 401 when there is none. */
        fun user(): StubAccount = bearer() ?: refuse(401, "Sign in again.")
        fun bearer(): StubAccount? = req.getHeader("Authorization")?.removePrefix("Bearer ")?.let { userByAccess(it.trim()) }
    }

    private fun route(c: Call, method: String, path: String): MockResponse {
        val seg = path.trim('/').split('/')
        fun at(vararg parts: String) = seg.size == parts.size && parts.indices.all { parts[it] == "*" || parts[it] == seg[it] }
        return when {
            method == "GET" && path == "/api/app/manifest" -> ok(manifest())
            method == "GET" && path == "/api/get-networks" -> networks()
            method == "POST" && path == "/api/app-logs" -> appLog(c)
            method == "GET" && path == "/api/auth/config" -> ok(authConfig())
            method == "GET" && path == "/api/getcaptcha" -> ok(newCaptcha())
            method == "POST" && path == "/api/auth/device/login" -> passwordLogin(c)
            method == "POST" && path == "/api/auth/login/code" -> sendLoginCode(c)
            method == "POST" && path == "/api/auth/device/login/code" -> verifyLoginCode(c)
            method == "POST" && path == "/api/auth/register/start" -> registerStart(c)
            method == "POST" && path == "/api/auth/register/resend" -> registerResend(c)
            method == "POST" && path == "/api/auth/device/register/verify" -> registerVerify(c)
            method == "POST" && path == "/api/auth/device/refresh" -> refresh(c)
            method == "POST" && path == "/api/auth/device/logout" -> logout(c)
            method == "POST" && path == "/api/auth/google/start" -> googleStart(c)
            method == "GET" && path == "/google/signin" -> googleSignIn(c)
            method == "POST" && path == "/api/auth/device/pair" -> pair(c)
            method == "GET" && path == "/api/account/me" -> ok(jo("user" to userJson(c.user())))
            method == "GET" && path == "/api/account/dob" -> c.user().let { ok(jo("need" to (askDob && it.dob == null))) }
            method == "POST" && path == "/api/account/dob" -> saveDob(c)
            method == "POST" && path == "/api/account/email/start" -> emailStart(c)
            method == "POST" && path == "/api/account/email/verify" -> emailVerify(c)
            method == "POST" && path == "/api/account/delete" -> deleteAccount(c)
            method == "POST" && path == "/api/diag" -> { c.user(); synchronized(lock) { diag.addAll(c.body["entries"] as? JsonArray ?: JsonArray(emptyList())) }; ok(jo("enabled" to diagOn)) }
            method == "GET" && path == "/api/messages" -> listMessages(c)
            method == "POST" && at("api", "messages", "*", "read") -> readMessage(c, seg[2])
            method == "GET" && path == "/api/questions" -> listQuestions(c)
            method == "POST" && at("api", "questions", "*", "answer") -> answerQuestion(c, seg[2])
            method == "POST" && at("api", "questions", "*", "remove") -> removeQuestion(c, seg[2])
            path.startsWith("/api/chat/") || path.startsWith("/media/") || path == "/voice" -> chat.route(c, method, seg)
            method == "GET" && path == "/logo.png" -> MockResponse().setHeader("Content-Type", "image/png").setBody(Buffer().write(logoPng))
            method == "GET" && path == "/terms" -> html("Terms of use")
            method == "GET" && path == "/privacy" -> html("Privacy")
            method == "GET" && (path == "/webview" || path.startsWith("/webview/")) ->
                html("Stub Site: " + path.removePrefix("/webview").trim('/').ifEmpty { "home" })
            else -> fail(404, "Not found.")
        }
    }

    // ── site ──
    private fun manifest(): JsonObject = jo(
        "product" to "knowledge-objects",
        "deployment_id" to deploymentId,
        "name" to "Stub Site",
        "app_title" to "Knowledge Objects",
        "api_url" to "$site/api",
        "ws_url" to voiceUrl,
        "web_url" to site,
        "api_version" to 1,
        "min_app_version" to minAppVersion,
        "app_download_url" to "$site/download",
        "logo_url" to "$site/logo.png",
        "logo" to jo("square_192" to "$site/logo.png", "square_512" to "$site/logo.png", "wide" to "$site/logo.png"),
        "secure_screen" to false,
        "terms_url" to "$site/terms",
        "privacy_url" to "$site/privacy",
    )

    private fun networks(): MockResponse {
        if (networksFail) return MockResponse().setResponseCode(503).setBody("Service unavailable")
        return json(200, j(listOf(
            jo("domain" to "127.0.0.1:$port", "title" to "Stub Site", "company" to "Fentetix"),
            jo("domain" to "alpha.invalid", "title" to "Alpha Network", "company" to "Alpha Group"),
            jo("domain" to "beta.invalid", "title" to "Beta Network", "company" to "Beta Group"),
        )))
    }

    private fun authConfig() = jo(
        "providers" to listOf(jo("id" to "google", "button" to "Continue with Google")),
        "registration" to true,
        "access" to jo("mode" to if (closedAccess) "closed" else "open", "organisation" to "Stub Site", "domains" to emptyList<String>()),
    )

    private fun appLog(c: Call): MockResponse {
        val o = try { Json.parseToJsonElement(c.req.body.clone().readUtf8()) as? JsonObject } catch (_: Exception) { null }
            ?: return fail(400, "The log is not JSON.")
        synchronized(lock) { logs += o }
        return ok()
    }

    // ── captcha ──
    private fun newCaptcha(): JsonObject {
        val alphabet = "ABCDEFGHJKLMNPQRSTUVWXYZ23456789"
        val text = (1..5).map { alphabet[random.nextInt(alphabet.length)] }.joinToString("")
        val r = hex(16)
        synchronized(lock) { captchas[r] = text; lastCaptcha = text }
        return jo("image" to Base64.getEncoder().encodeToString(captchaPng(text)), "captcha_random" to r)
    }

    /** Good once: any use spends it. 400 when wrong or spent. */
    private fun checkCaptcha(c: Call) {
        val r = c.s("captcha_random").orEmpty()
        synchronized(lock) {
            val text = captchas[r]
            val fresh = text != null && usedCaptchas.add(r)
            if (!fresh || !text.equals(c.s("captcha")?.trim(), true)) refuse(400, "The captcha is wrong. Type the new one.")
        }
    }

    // ── sign-in ──
    private fun passwordLogin(c: Call): MockResponse {
        checkCaptcha(c)
        val u = c.s("username").orEmpty().trim()
        return synchronized(lock) {
            val a = live(u)
            if (a == null || a.password != c.s("password")) refuse(400, "Wrong username or password.")
            ok(issue(a))
        }
    }

    private fun sendLoginCode(c: Call): MockResponse {
        checkCaptcha(c)
        val reset = c.s("purpose") == "reset"
        val mobile = c.s("mobile")?.trim()
        val email = c.s("email")?.trim()
        if (mobile.isNullOrEmpty() && email.isNullOrEmpty()) refuse(400, "Enter your email or mobile number.")
        return synchronized(lock) {
            val byMobile = !mobile.isNullOrEmpty()
            val a = if (!byMobile) live(email.orEmpty())
            else accounts.values.firstOrNull { !it.deleted && it.mobileVerified && digits(it.mobile) == digits(mobile) }
            val to = if (!byMobile) a?.email ?: email.orEmpty() else a?.mobile ?: mobile.orEmpty()
            val r = Code(hex(12), if (reset) "reset" else "login", a?.id, to, code())
            codes[r.id] = r
            // An unknown address gets the same answer, but no code.
            if (a != null) sent += Sent(to, r.purpose, r.code)
            ok(jo(
                "request_id" to r.id,
                "channel" to if (byMobile) "mobile" else "email",
                "message" to if (!byMobile) "We sent a 6-digit code to $to." else "We sent a code to ${mask(to)} on WhatsApp.",
                "test_mode" to false,
            ))
        }
    }

    private fun verifyLoginCode(c: Call): MockResponse = synchronized(lock) {
        val r = codes[c.s("request_id").orEmpty()]?.takeIf { !it.done && it.purpose in setOf("login", "reset") }
            ?: refuse(410, "This code request has ended. Ask for a new code.")
        val newPassword = c.s("new_password")
        if (r.purpose == "reset" && (newPassword == null || newPassword.length !in 8..72)) {
            refuse(400, "Choose a new password of 8 to 72 characters.")
        }
        tryCode(r.code == c.s("code")?.trim(), { r.tries++; r.tries }, { r.done = true })
        r.done = true
        var a = r.userId?.let { accounts[it] }?.takeIf { !it.deleted } ?: refuse(410, "This account is gone.")
        if (r.purpose == "reset") { a = a.copy(password = newPassword!!); accounts[a.id] = a }
        ok(issue(a))
    }

    /** A wrong code answers 400; the fifth wrong try ends the request with 410. */
    private fun tryCode(right: Boolean, wrongTry: () -> Int, end: () -> Unit) {
        if (right) return
        if (wrongTry() >= 5) { end(); refuse(410, "Too many wrong codes. Ask for a new code.") }
        refuse(400, "That code is not right. Check it and try again.")
    }

    private fun refresh(c: Call): MockResponse = synchronized(lock) {
        val g = grants.firstOrNull { it.refresh == c.s("refresh_token") } ?: refuse(401, "Sign in again.")
        val a = accounts[g.userId]?.takeIf { !it.deleted } ?: refuse(401, "Sign in again.")
        g.refresh = "rt_" + hex(16)
        g.access = "at_" + hex(16)
        ok(jo("refresh_token" to g.refresh, "access_token" to g.access, "user" to userJson(a)))
    }

    private fun logout(c: Call): MockResponse {
        synchronized(lock) { grants.removeAll { it.refresh == c.s("refresh_token") } }
        return ok()
    }

    // ── registration ──
    private fun registerStart(c: Call): MockResponse {
        checkCaptcha(c)
        val name = c.s("name")?.trim().orEmpty()
        val username = c.s("username")?.trim().orEmpty()
        val email = c.s("email")?.trim().orEmpty()
        val mobile = c.s("mobile")?.trim().orEmpty().ifEmpty { null }
        val password = c.s("password").orEmpty()
        val dob = c.s("dob")?.trim().orEmpty().ifEmpty { null }
        when {
            name.isEmpty() -> refuse(400, "Enter your name.")
            !Regex("^[A-Za-z0-9._-]{3,30}$").matches(username) -> refuse(400, "Choose a username of 3 to 30 letters, digits, dots, dashes or underscores.")
            !isEmail(email) -> refuse(400, "Enter a valid email address.")
            password.length !in 8..72 -> refuse(400, "The password needs 8 to 72 characters.")
            c.body["accept_terms"].bool() != true -> refuse(400, "Accept the terms to register.")
            mobile != null && digits(mobile).length !in 7..15 -> refuse(400, "Enter a mobile number with 7-15 digits.")
            dob != null && !dobOk(dob) -> refuse(400, "Please check the date of birth.")
        }
        return synchronized(lock) {
            if (live(username) != null) refuse(409, "This username is taken. Choose another one.")
            if (live(email) != null) refuse(409, "This email already has an account. Sign in instead.")
            val r = Registration(hex(12), name, username, email, mobile, password, dob, code(), mobile?.let { code() })
            registrations[r.id] = r
            sent += Sent(email, "register", r.emailCode)
            r.mobileCode?.let { sent += Sent(mobile!!, "mobile", it) }
            ok(JsonObject(jo("registration_id" to r.id, "email" to email) + mobileFields(r)))
        }
    }

    private fun mobileFields(r: Registration): JsonObject = if (r.mobile == null) JsonObject(emptyMap()) else jo(
        "mobile_code" to true,
        "mobile_via" to "whatsapp",
        "mobile" to mask(r.mobile),
        "mobile_message" to "We sent a code to ${mask(r.mobile)} on WhatsApp.",
    )

    private fun registerResend(c: Call): MockResponse = synchronized(lock) {
        val r = registrations[c.s("registration_id").orEmpty()]?.takeIf { !it.done } ?: refuse(410, "This registration has ended. Start again.")
        if (r.mobile != null) {
            r.mobileCode = code()
            sent += Sent(r.mobile, "mobile", r.mobileCode!!)
        }
        ok(mobileFields(r))
    }

    private fun registerVerify(c: Call): MockResponse = synchronized(lock) {
        val r = registrations[c.s("registration_id").orEmpty()]?.takeIf { !it.done } ?: refuse(410, "This registration has ended. Start again.")
        val wrongTry = { r.tries++; r.tries }
        val end = { r.done = true }
        tryCode(r.emailCode == c.s("code")?.trim(), wrongTry, end)
        val mobileCode = c.s("mobile_code")?.trim()
        if (mobileCode != null) tryCode(r.mobileCode != null && r.mobileCode == mobileCode, wrongTry, end)
        if (live(r.username) != null || live(r.email) != null) { r.done = true; refuse(409, "This account exists already. Sign in instead.") }
        r.done = true
        val a = StubAccount(newId(), r.username, r.password, r.email, true, r.name, r.mobile, mobileCode != null, r.dob)
        accounts[a.id] = a
        ok(issue(a))
    }

    // ── Google ──
    private fun googleStart(c: Call): MockResponse {
        val challenge = c.s("code_challenge").orEmpty()
        if (challenge.isEmpty() || c.s("code_challenge_method") != "S256") refuse(400, "The sign-in request is not valid.")
        val state = hex(16)
        synchronized(lock) { googleStates[state] = challenge }
        return ok(jo("url" to "$site/google/signin?state=$state"))
    }

    /** The plain stand-in for the sign-in provider: signs in google.user@example.org and hands back a pair link. */
    private fun googleSignIn(c: Call): MockResponse = synchronized(lock) {
        val challenge = googleStates.remove(c.q("state").orEmpty()) ?: return@synchronized html("This sign-in has expired.").setResponseCode(400)
        val email = "google.user@example.org"
        val a = live(email) ?: StubAccount(newId(), "google.user", hex(16), email, true, "Google User").also { accounts[it.id] = it }
        val pair = "kop_" + hex(6) + "_" + hex(16)
        pairs[pair] = PairCode(a.id, challenge)
        val link = "koapp://signin?pair=$pair&manifest=" + URLEncoder.encode(manifestUrl, "UTF-8")
        MockResponse().setResponseCode(302).setHeader("Location", link)
    }

    private fun pair(c: Call): MockResponse = synchronized(lock) {
        val p = pairs.remove(c.s("pair").orEmpty()) ?: refuse(400, "This sign-in link is not valid or was used already.")
        if (p.challenge != null) {
            val verifier = c.s("code_verifier").orEmpty()
            val got = Base64.getUrlEncoder().withoutPadding()
                .encodeToString(MessageDigest.getInstance("SHA-256").digest(verifier.toByteArray(Charsets.US_ASCII)))
            if (verifier.isEmpty() || got != p.challenge) refuse(400, "The sign-in could not be verified. Start it again.")
        }
        val a = accounts[p.userId]?.takeIf { !it.deleted } ?: refuse(400, "This account is gone.")
        ok(issue(a))
    }

    // ── account ──
    private fun saveDob(c: Call): MockResponse {
        val a = c.user()
        val dob = c.s("dob")?.trim().orEmpty()
        if (!dobOk(dob)) refuse(400, "Please check the date of birth.")
        synchronized(lock) { accounts[a.id] = accounts.getValue(a.id).copy(dob = dob) }
        return ok(jo("dob" to dob))
    }

    private fun emailStart(c: Call): MockResponse {
        val a = c.user()
        val email = c.s("email")?.trim().orEmpty()
        if (!isEmail(email)) refuse(400, "Enter a valid email address.")
        return synchronized(lock) {
            if (a.email.equals(email, true) && a.emailVerified) return@synchronized ok(jo("verified" to true, "email" to a.email))
            if (live(email)?.let { it.id != a.id } == true) refuse(409, "This email belongs to another account.")
            val r = Code(hex(12), "email_change", a.id, email, code())
            codes[r.id] = r
            sent += Sent(email, r.purpose, r.code)
            ok(jo("request_id" to r.id, "email" to email, "message" to "We sent a 6-digit code to $email. It expires in 10 minutes."))
        }
    }

    private fun emailVerify(c: Call): MockResponse {
        val a = c.user()
        return synchronized(lock) {
            val id = c.s("request_id")
            val r = (if (id != null) codes[id] else codes.values.lastOrNull { it.userId == a.id && it.purpose == "email_change" && !it.done })
                ?.takeIf { !it.done && it.userId == a.id && it.purpose == "email_change" }
                ?: refuse(410, "This email change has ended. Start again.")
            tryCode(r.code == c.s("code")?.trim(), { r.tries++; r.tries }, { r.done = true })
            r.done = true
            accounts[a.id] = accounts.getValue(a.id).copy(email = r.to, emailVerified = true)
            ok(jo("verified" to true, "email" to r.to))
        }
    }

    private fun deleteAccount(c: Call): MockResponse {
        val a = c.user()
        if (c.s("confirm")?.trim() != "DELETE") refuse(400, "Type DELETE to confirm.")
        synchronized(lock) {
            accounts[a.id] = accounts.getValue(a.id).copy(deleted = true)
            grants.removeAll { it.userId == a.id }
        }
        return ok(jo("deleted" to true))
    }

    // ── messages and questions ──
    private fun listMessages(c: Call): MockResponse {
        val a = c.user()
        return synchronized(lock) {
            val mine = messages.filter { it.userId == a.id }
            ok(jo(
                "items" to mine.asReversed().map { m ->
                    jo(
                        "id" to m.id, "at" to m.at,
                        "from" to jo("id" to "site", "name" to m.from),
                        "to" to jo("id" to a.id, "name" to a.name),
                        "text" to m.text, "read" to m.read, "incoming" to true, "alert" to m.alert,
                        "about" to m.about?.let { jo("id" to it.first, "name" to it.second) },
                        "link" to m.link, "type" to m.type,
                    )
                },
                "unread" to mine.count { !it.read },
                "pending_requests" to pendingRequests,
                "pending_reviews" to pendingReviews,
            ))
        }
    }

    private fun readMessage(c: Call, id: String): MockResponse {
        val a = c.user()
        synchronized(lock) { (messages.firstOrNull { it.id == id && it.userId == a.id } ?: refuse(404, "No such message.")).read = true }
        return ok(jo("read" to true))
    }

    private fun listQuestions(c: Call): MockResponse {
        val a = c.user()
        return synchronized(lock) {
            ok(jo("questions" to questions.filter { it.userId == a.id }.map { jo("id" to it.id, "text" to it.text, "choices" to it.choices) }, "checking" to false))
        }
    }

    private fun answerQuestion(c: Call, id: String): MockResponse {
        val a = c.user()
        val answer = c.s("answer")?.trim().orEmpty()
        if (answer.isEmpty()) refuse(400, "Type an answer.")
        synchronized(lock) {
            if (!questions.removeAll { it.id == id && it.userId == a.id }) refuse(404, "No such question.")
            answered += id to answer
        }
        return ok()
    }

    private fun removeQuestion(c: Call, id: String): MockResponse {
        val a = c.user()
        synchronized(lock) {
            if (!questions.removeAll { it.id == id && it.userId == a.id }) refuse(404, "No such question.")
            removed += id
        }
        return ok()
    }

    // ── tokens ──
    private fun issue(a: StubAccount): JsonObject {
        val g = Grant(a.id, "rt_" + hex(16), "at_" + hex(16))
        grants += g
        return jo("refresh_token" to g.refresh, "access_token" to g.access, "user" to userJson(a))
    }

    internal fun userByAccess(token: String): StubAccount? = synchronized(lock) {
        grants.firstOrNull { it.access == token }?.let { accounts[it.userId] }?.takeIf { !it.deleted }
    }

    private fun userJson(a: StubAccount) =
        jo("id" to a.id, "name" to a.name, "username" to a.username, "email" to a.email, "email_verified" to a.emailVerified)

    /** A live account by username or email (call under [lock]). */
    private fun live(id: String): StubAccount? =
        accounts.values.firstOrNull { !it.deleted && (it.username.equals(id, true) || it.email.equals(id, true)) }

    internal fun newId(): String = synchronized(lock) { (++nextId).toString() }
    private fun code() = "%06d".format(random.nextInt(1_000_000))
    private fun mask(mobile: String) = "•".repeat((digits(mobile).length - 2).coerceAtLeast(0)) + digits(mobile).takeLast(2)
    private fun digits(s: String?) = s.orEmpty().filter { it.isDigit() }
    private fun isEmail(s: String) = Regex("^[^@\\s]+@[^@\\s]+\\.[^@\\s]+$").matches(s)
    private fun dobOk(s: String) = Regex("^\\d{4}$").matches(s) ||
        (Regex("^\\d{4}-\\d{2}-\\d{2}$").matches(s) && runCatching { LocalDate.parse(s) }.isSuccess)

    private fun html(title: String) = MockResponse().setHeader("Content-Type", "text/html; charset=utf-8")
        .setBody("<!doctype html><html><head><title>$title</title></head><body><h1>$title</h1></body></html>")

    private val logoPng: ByteArray by lazy {
        png(canvas(64, 64).also { img ->
            img.createGraphics().apply { color = Color(0x2E, 0x5E, 0xAA); fillRect(0, 0, 64, 64); dispose() }
        })
    }

    private fun captchaPng(text: String): ByteArray {
        val img = canvas(160, 56)
        img.createGraphics().apply {
            setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON)
            color = Color.WHITE; fillRect(0, 0, 160, 56)
            color = Color.LIGHT_GRAY; stroke = BasicStroke(2f)
            repeat(4) { drawLine(random.nextInt(160), random.nextInt(56), random.nextInt(160), random.nextInt(56)) }
            color = Color.DARK_GRAY; font = Font(Font.SANS_SERIF, Font.BOLD, 30)
            text.forEachIndexed { i, ch -> drawString(ch.toString(), 14 + i * 28, 38 + random.nextInt(8) - 4) }
            dispose()
        }
        return png(img)
    }

    private fun canvas(w: Int, h: Int): BufferedImage {
        if (System.getProperty("java.awt.headless") == null) System.setProperty("java.awt.headless", "true")
        return BufferedImage(w, h, BufferedImage.TYPE_INT_RGB)
    }

    private fun png(img: BufferedImage) = ByteArrayOutputStream().also { ImageIO.write(img, "png", it) }.toByteArray()

    internal companion object {
        const val CA_PROPERTY = "fentetix.stub.ca"
        val random = SecureRandom()

        fun hex(bytes: Int): String = ByteArray(bytes).also { random.nextBytes(it) }.joinToString("") { "%02x".format(it) }

        /** The CA is kept JVM-wide in a System property (each Robolectric test class has its own class
         *  loader), and the JVM's trust store is written and pointed at it only the first time. */
        fun sharedCa(): HeldCertificate = synchronized(System.getProperties()) {
            System.getProperty(CA_PROPERTY)?.let { return HeldCertificate.decode(it) }
            val ca = HeldCertificate.Builder().certificateAuthority(0).build()
            val ks = KeyStore.getInstance("PKCS12")
            ks.load(null, null)
            ks.setCertificateEntry("fentetix-stub-ca", ca.certificate)
            val f = File.createTempFile("fentetix-stub-trust", ".p12")
            f.deleteOnExit()
            f.outputStream().use { ks.store(it, "changeit".toCharArray()) }
            System.setProperty("javax.net.ssl.trustStore", f.path)
            System.setProperty("javax.net.ssl.trustStorePassword", "changeit")
            System.setProperty("javax.net.ssl.trustStoreType", "PKCS12")
            System.setProperty(CA_PROPERTY, ca.certificatePem() + ca.privateKeyPkcs8Pem())
            ca
        }

        fun compareVersions(a: String, b: String): Int {
            val pa = a.split('.').map { it.trim().toIntOrNull() ?: 0 }
            val pb = b.split('.').map { it.trim().toIntOrNull() ?: 0 }
            for (i in 0 until maxOf(pa.size, pb.size)) {
                val d = pa.getOrElse(i) { 0 } - pb.getOrElse(i) { 0 }
                if (d != 0) return d
            }
            return 0
        }
    }
}

// ── shared helpers of the stand-in ──

/** An early answer: [status] with the envelope's error [message]. */
internal class Refused(val status: Int, message: String) : Exception(message)

internal fun refuse(status: Int, message: String): Nothing = throw Refused(status, message)

internal fun j(v: Any?): JsonElement = when (v) {
    null -> JsonNull
    is JsonElement -> v
    is String -> JsonPrimitive(v)
    is Number -> JsonPrimitive(v)
    is Boolean -> JsonPrimitive(v)
    is Iterable<*> -> JsonArray(v.map { j(it) })
    else -> JsonPrimitive(v.toString())
}

/** A JSON object of the pairs whose value is not null. */
internal fun jo(vararg p: Pair<String, Any?>): JsonObject = JsonObject(p.filter { it.second != null }.associate { it.first to j(it.second) })

internal fun JsonObject.str(k: String): String? = (this[k] as? JsonPrimitive)?.takeIf { it.isString }?.content
internal fun JsonElement?.bool(): Boolean? = (this as? JsonPrimitive)?.booleanOrNull
internal fun JsonElement?.num(): Double? = (this as? JsonPrimitive)?.doubleOrNull

internal fun json(code: Int, body: JsonElement): MockResponse =
    MockResponse().setResponseCode(code).setHeader("Content-Type", "application/json; charset=utf-8").setBody(body.toString())

internal fun ok(data: JsonElement = JsonObject(emptyMap()), code: Int = 200): MockResponse =
    json(code, jo("status" to "success", "data" to data))

internal fun fail(code: Int, error: String, data: JsonElement? = null): MockResponse =
    json(code, jo("status" to "fail", "error" to error, "data" to data))
