/*
 * Checks the data package's pure rules with plain JUnit and no Android: error classes and texts,
 * connection codes and manifest checks, validation for sign-in, sign-up, reset, birth date and
 * account deletion, matching of pending chat turns, and parsers for networks, questions, atoms,
 * markdown, person cards and web paths. Most tests wrap one rules object in with(...), so its
 * members read unqualified. Tables of inputs go through cases, which names the failing input in
 * the assertion message. JSON inputs are parsed with the app's own koJson instance.
 */
package org.fentetix.app.data

import java.time.LocalDate
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonObject
import org.fentetix.app.data.ChatPending.Stored
import org.fentetix.app.data.CodeSignIn.Channel.EMAIL
import org.fentetix.app.data.CodeSignIn.Channel.MOBILE
import org.fentetix.app.data.Markdown.Span
import org.fentetix.app.data.SignUpMobile.Offer
import org.fentetix.app.data.SignUpMobile.State
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

/** The pure rules of the data package that the app's jobs rest on; plain JUnit, no Android. */
class RulesTest {

    /**
     * Parses text with the app's koJson, so test inputs go through the same Json instance as the
     * code under test.
     */
    private fun j(text: String) = koJson.parseToJsonElement(text)
    private fun o(text: String): JsonObject = j(text).jsonObject

    /** Checks every input against its expected outcome, naming the input on failure. */
    private fun <T> cases(vararg pairs: Pair<T, Any?>, rule: (T) -> Any?) =
        pairs.forEach { (input, want) -> assertEquals("$input", want, rule(input)) }

    private val site = "https://ko.org"
    private val manifest = "$site/api/app/manifest"
    /**
     * A pairing code in the form parseSignIn accepts; its variant with upper-case hex is rejected
     * below.
     */
    private val pair = "kop_0123456789ab_0123456789abcdef0123456789abcdef"
    /**
     * Exactly 24 lower-case hex characters, the id form accepted by stackable, mediaId and
     * person-card thumbs.
     */
    private val hex24 = "0123456789abcdef01234567"

    @Test
    fun errorKindsTextsAndOutcomeNotes() = with(Errors) {
        // With the second flag false, 401 maps to SIGNED_OUT, 426 to UPDATE and 503 to DELIVERY;
        // with the flag true, even 401 becomes DELIVERY.
        cases(401 to ErrorKind.SIGNED_OUT, 426 to ErrorKind.UPDATE, 503 to ErrorKind.DELIVERY) { kind(it, false) }
        assertEquals(ErrorKind.DELIVERY, kind(401, true))
        // A 409 counts as DELIVERY when its message contains "busy" in any case, and as SOFT
        // otherwise.
        assertEquals(ErrorKind.DELIVERY, kind(409, false, "Chat is BUSY"))
        assertEquals(ErrorKind.SOFT, kind(409, false, "conflict"))
        // With the flag true, the text is UNREACHABLE whatever the status and message.
        assertEquals(UNREACHABLE, text(500, true, "boom"))
        assertTrue(text(409, false, "still busy").startsWith("The chat is still busy"))
        assertEquals("Request failed (409)", text(409, false, null))
        // For 502 the server's message is hidden and only the status shows, while a 422 message
        // such as "Name taken" is shown as it is.
        val hidden = text(502, false, "stack trace")
        assertTrue(hidden.contains("error 502") && !hidden.contains("stack trace"))
        assertEquals("Name taken", text(422, false, "Name taken"))
        // Pairs nest here, so each input is (outcome to reason) and the lambda destructures it.
        // "partial" ignores its reason, and "saved" gives no note at all.
        cases("refused" to "private" to "Not saved \u00b7 private record", "partial" to "odd" to "Partly saved",
            "cancelled" to "limit" to "Cancelled \u00b7 nothing saved", "saved" to null to null,
        ) { (outcome, reason) -> outcomeNote(outcome, reason) }
    }

    @Test
    fun linksParseAndAddressToManifest() = with(Links) {
        // Surrounding spaces are trimmed but the trailing slash is kept in the parsed URL.
        assertEquals(Links.Parsed(url = "$manifest/"), parse("  $manifest/ "))
        assertTrue(parse("$site/api/other").error!!.startsWith("The address must end with /app/manifest"))
        assertEquals("This is not a Knowledge Objects connection code.", parse("ftp://ko.org/api/app/manifest").error)
        // A koapp connect link, even with a percent-encoded manifest, is not accepted by parse: it
        // gives no URL and an error.
        val koapp = parse("koapp://connect?manifest=${manifest.replace(":", "%3A")}&pair=$pair")
        assertTrue(koapp.url == null && koapp.error != null)
        // Blank input gives null, a koapp link comes back trimmed, a manifest URL comes back
        // unchanged, and a bare host with no scheme gives null.
        assertNull(addressToManifest("  "))
        assertEquals("koapp://connect?x=1", addressToManifest(" koapp://connect?x=1 "))
        assertEquals(manifest, addressToManifest(manifest))
        assertNull(addressToManifest("ko.org"))
    }

    /**
     * Each default passes every check: HTTPS API and socket URLs on the manifest's host, API
     * version 1, debug off and app version "1.0.0". Each test varies one argument.
     */
    private fun check(api: String = "$site/api", version: Int = 1, url: String = manifest, debug: Boolean = false,
                      ws: String = "wss://ko.org/ws") =
        Links.checkManifest(o("""{"product":"knowledge-objects","api_url":"$api","ws_url":"$ws",
            "deployment_id":"d1","api_version":$version,"app_download_url":"$site/app.apk"}"""), url, debug, "1.0.0")

    @Test
    fun checkManifestProblemsWarningsAndUpdate() {
        assertEquals(Links.Check(emptyList(), emptyList()), check())
        val http = "http://ko.org"
        val debug = check("$http/api", url = "$http/api/app/manifest", debug = true)
        assertTrue(debug.problems.isEmpty() && debug.warnings.single().contains("does not use HTTPS"))
        val https = "This server does not use HTTPS. The app only connects to HTTPS servers."
        assertEquals(Links.Check(listOf(https), emptyList()), check("$http/api", url = "$http/api/app/manifest"))
        assertEquals(Links.Check(listOf(https), emptyList()), check(ws = "ws://ko.org/ws"))
        // An API on a host other than the manifest's is a problem that names that host.
        assertTrue(check("https://evil.com/api").problems.single().contains("different address (evil.com)"))
        assertEquals(listOf("This address is not a Knowledge Objects server."),
            Links.checkManifest(o("""{"product":"other"}"""), manifest, false, "1.0.0").problems)
        // A newer API version (2) sets needsUpdate and carries the download URL, while an older
        // one (0) is reported as too old without needsUpdate.
        assertEquals(Links.Check(listOf("This server needs a newer app. Update Knowledge Objects."), emptyList(), true,
            "$site/app.apk"), check(version = 2))
        val older = check(version = 0)
        assertTrue(older.problems.single().startsWith("This server is too old") && !older.needsUpdate)
    }

    @Test
    fun policyUrlStaysOnTheSiteOrigin() = with(Links) {
        val away = "https://x.com/privacy"
        // An address on the site's origin is kept even with an explicit :443; an off-site one
        // becomes site + fallback path; with no site it is kept; no address and an unparseable
        // site give null.
        assertEquals("$site:443/privacy", policyUrl("$site:443/privacy", site, "/p"))
        assertEquals("$site/p", policyUrl(away, site, "/p"))
        assertEquals(away, policyUrl(away, null, "/p"))
        assertNull(policyUrl(null, "not a site", "/p"))
    }

    @Test
    fun codeSignInRules() = with(CodeSignIn) {
        // Text with "@" is EMAIL, a "+"-led number with spaces is MOBILE, and anything else gets
        // no channel.
        cases("a@b.org" to EMAIL, "+49 170 1234567" to MOBILE, "abc" to null) { channel(it) }
        // clean keeps only digits and cuts them to the channel's length: "12-34 5678901" gives
        // 12345678901, cut to 8 for MOBILE; EMAIL cuts "1234567" to 6.
        assertEquals("12345678", clean("12-34 5678901", MOBILE))
        assertEquals("123456", clean("1234567", EMAIL))
        // A mobile code is ready at 4 digits but not at 3 or 9; an email code needs exactly 6
        // digits, with no letters.
        cases("1234" to true, "123" to false, "123456789" to false) { ready(it, MOBILE) }
        cases("123456" to true, "12345" to false, "1234567" to false, "12a456" to false) { ready(it, EMAIL) }
        // A blank server notice falls back to a default per channel; test mode builds its own text
        // and ends it with TEST_MODE_HINT after a blank line; any other server notice is kept as
        // sent.
        assertEquals("Check your email for a 6-digit code.", sentNotice(" ", false, EMAIL))
        val test = sentNotice(null, true, MOBILE)
        assertTrue(test.startsWith("If this number is verified") && test.endsWith("\n\n" + TEST_MODE_HINT))
        assertEquals("Sent.", sentNotice("Sent.", false, MOBILE))
    }

    @Test
    fun codeSignInErrorsAndVerifyBody() = with(CodeSignIn) {
        // For 409, 410, 429 and 503 the caller's own text wins. Being unreachable overrides it, a
        // blank own text falls back to the generic text, and 500 always uses the generic one.
        cases(409 to "Own", 410 to "Own", 429 to "Own", 503 to "Own") { errorText(it, false, "Own") }
        assertEquals(Errors.UNREACHABLE, errorText(410, true, "Own"))
        assertEquals(Errors.text(429, false, null), errorText(429, false, " "))
        assertEquals(Errors.text(500, false, "Own"), errorText(500, false, "Own"))
        // Only 410 and 429 end the code request.
        cases(410 to true, 429 to true, 409 to false, 503 to false) { endsRequest(it) }
        // The code is trimmed and new_password is left out when none is given; an empty password
        // still adds the key with "".
        assertEquals(o("""{"request_id":"r1","code":"123456","device_name":"Pixel"}"""),
            verifyBody("r1", " 123456 ", "Pixel"))
        assertEquals("", verifyBody("r1", "1", "P", "")["new_password"].str())
    }

    @Test
    fun passwordResetProblemAndReady() = with(PasswordReset) {
        // Both fields empty give no problem; otherwise length is checked first (8 to 72
        // characters), then the match. An empty repeat is not reported as a mismatch.
        cases("" to "" to null, "short" to "x" to "The new password needs at least 8 characters.",
            "a".repeat(73) to "" to "The new password needs at most 72 characters.",
            "password1" to "password2" to "The two passwords do not match.", "password1" to "" to null,
        ) { (password, repeat) -> problem(password, repeat) }
        val (p8, p72) = "a".repeat(8) to "a".repeat(72)
        // ready needs a code that is ready for the channel, a password of 8 to 72 characters, and
        // an equal repeat; failing any one of these gives false.
        assertTrue(ready("123456", EMAIL, p8, p8) && ready("1234", MOBILE, p72, p72))
        cases("12345" to p8 to false, "123456" to "a".repeat(7) to false) { (code, pw) -> ready(code, EMAIL, pw, pw) }
        assertFalse(ready("123456", EMAIL, p8, "b".repeat(8)))
    }

    @Test
    fun signUpMobileOfferStateAndBody() = with(SignUpMobile) {
        // A response without mobile_code gives no offer.
        assertNull(parse(o("""{"registration_id":"x"}""")))
        assertEquals(Offer(true, "whatsapp", "+49***67", "We sent a code to your mobile."),
            parse(o("""{"mobile_code":true,"mobile":"+49***67"}""")))
        // With no code sent and test mode on, via becomes "test"; an explicit mobile_via still
        // wins over test mode.
        val off = parse(o("""{"mobile_code":false,"test_mode":true}"""))!!
        assertTrue(off.via == "test" && off.message.startsWith("No code could be sent"))
        assertEquals("sms", parse(o("""{"mobile_code":true,"mobile_via":"sms","test_mode":true}"""))!!.via)
        val sent = o("""{"mobile_code":true}""")
        // Once later is set, a resend keeps it; an empty response leaves the state unchanged; a
        // resend that sent no code sets later.
        val shown = afterStart(sent)
        val later = shown.copy(later = true)
        assertTrue(afterResend(later, sent).later)
        assertEquals(later, afterResend(later, o("{}")))
        assertTrue(afterResend(shown, o("""{"mobile_code":false}""")).later)
        // Before later, the mobile code needs at least 4 digits; after later it may be empty. An
        // email code that is not ready blocks verification in every state.
        cases("12" to shown to false, "1234" to shown to true, "" to later to true) { (code, state) ->
            canVerify("123456", code, state)
        }
        assertFalse(canVerify("12345", "1234", later))
        fun body(mobile: String, state: State) = verifyBody("g", "123456", "P", mobile, state)
        // mobile_code is trimmed and sent only when the state is not later and the code is not
        // blank.
        assertEquals("1234", body(" 1234 ", shown)["mobile_code"].str())
        assertFalse(body("1234", later).containsKey("mobile_code") || body(" ", shown).containsKey("mobile_code"))
    }

    @Test
    fun dateOfBirthProblem() = with(DateOfBirth) {
        // Measured against the fixed day passed in: someone born exactly 16 years earlier passes,
        // one day later is TOO_YOUNG, and a bare year is judged by the year alone. Future dates,
        // dates about 111 years back, impossible days and other formats give CHECK.
        cases("  " to REQUIRED, "2009" to null, "2010" to TOO_YOUNG, "2026" to CHECK, "1914" to CHECK,
            "2025-06-01" to CHECK, "2009-06-01" to TOO_YOUNG, " 2009-05-31 " to null, "1914-05-30" to CHECK,
            "2003-02-30" to CHECK, "31.05.2000" to CHECK) { problem(it, LocalDate.of(2025, 5, 31)) }
    }

    @Test
    fun accountDeleteReady() {
        // Needs a reason; "other" also needs a non-blank note; notes allow up to 1000 characters.
        // The confirmation word is trimmed but must be upper case, so "delete" fails.
        cases(null to "" to false, "bored" to "" to false, "other" to "  " to false, "other" to "moving on" to true,
            "privacy" to "x".repeat(1000) to true, "privacy" to "x".repeat(1001) to false,
        ) { (reason, note) -> AccountDelete.ready(reason, note, " DELETE ") }
        assertFalse(AccountDelete.ready("privacy", "", "delete"))
    }

    @Test
    fun chatPendingStoredDoneAndStale() = with(ChatPending) {
        val a = Stored("k1", true, null, "Hi, there!", "i1")
        val b = Stored("k2", true, "r2", "hi there", "i2")
        val reply = Stored("k3", false, null, "Hi there", "i2")
        val stored = listOf(a, b, reply)
        // A request-id match wins even though the text differs and its key is in the set.
        assertEquals(b, storedFor("r2", "something else", setOf("k2"), stored))
        assertEquals(b, storedFor(null, "HI THERE", emptySet(), stored))
        // With k2 in the set, the text fallback skips b and returns a, whose text matches once
        // case and punctuation are ignored.
        assertEquals(a, storedFor("r9", "hi there", setOf("k2"), stored))
        // Texts made only of punctuation do not match each other.
        assertNull(storedFor(null, "!!!", emptySet(), listOf(a.copy(text = "?"))))
        assertFalse(done(null, "bye", emptySet(), stored, false))
        assertTrue(done(null, "hi there", setOf("k2"), stored, false))
        // With the last flag true, a match by text alone no longer counts as done; a request-id
        // match does, as long as the interaction id ties it to the reply turn, and blank
        // interaction ids break that.
        assertFalse(done(null, "hi there", setOf("k2"), stored, true))
        assertTrue(done("r2", "", emptySet(), stored, true))
        assertFalse(done("r2", "", emptySet(), listOf(b, reply).map { it.copy(interactionId = "") }, true))
        // A SENDING entry becomes stale once 30 000 ms have passed (31 000 − 1 000), but not at 29
        // 999; a NOT_SENT entry never becomes stale.
        assertTrue(stale(SENDING, 1_000, 31_000))
        assertFalse(stale(SENDING, 1_000, 30_999))
        assertFalse(stale(NOT_SENT, 0, 99_000))
    }

    @Test
    fun appAuthSignInLinkAndChallenge() = with(AppAuth) {
        // The link is trimmed and its manifest percent-decoded. Upper-case hex in pair, a missing
        // pair, a non-koapp scheme and a broken escape such as "100%" each give null.
        assertEquals(AppAuth.SignInLink(pair, manifest),
            parseSignIn(" koapp://signin?pair=$pair&manifest=${manifest.replace("/", "%2F")} "))
        assertNull(parseSignIn("koapp://signin?pair=" + pair.replace("abcdef", "ABCDEF")))
        assertNull(parseSignIn("koapp://signin?manifest=x"))
        assertNull(parseSignIn("$site/signin?pair=$pair"))
        assertNull(parseSignIn("koapp://signin?pair=$pair&manifest=100%"))
        // RFC 7636 appendix B
        assertEquals("E9Melhoa2OwvFrEMTJguCHaoeK1t8URWbuGJSstw-cM",
            challenge("dBjftJeZ4CVP-mB92K27uhbUJU1p1r_wW1gFWFOEjXk"))
    }

    @Test
    fun networksParseAndFilter() = with(Networks) {
        // Domains are trimmed, and duplicates differing only in case keep the first entry.
        // localhost, invalid hosts and non-object items are dropped, and a blank title falls back
        // to the domain. The result is sorted by title without regard to case: alpha, beta.net,
        // Zeta.
        val list = parse(j("""[{"title":"Zeta","company":"Z Co","domain":" zeta.net "},
            {"title":"alpha","domain":"alpha.net"},{"title":"Dup","domain":"ZETA.net"},
            {"title":"Local","domain":"localhost"},{"title":"Bad","domain":"bad host.org"},
            {"title":" ","domain":"beta.net"},"junk"]"""))
        val (alpha, beta) = NetworkEntry("alpha", "", "alpha.net") to NetworkEntry("beta.net", "", "beta.net")
        assertEquals(listOf(alpha, beta, NetworkEntry("Zeta", "Z Co", "zeta.net")), list)
        // A blank query returns the whole list. Otherwise every word must appear in the same
        // entry, in any field and in any case: "co" and "net" both match only Zeta, and no entry
        // holds both "alpha" and "zeta".
        assertEquals(list, filter(list, "   "))
        assertEquals(listOf(list[2]), filter(list, " co  NET "))
        assertEquals(emptyList<NetworkEntry>(), filter(list, "alpha zeta"))
    }

    @Test
    fun questionsParseTitleAndResume() = with(Questions) {
        // Questions with a blank or missing id, or with no text, are dropped, missing choices
        // become an empty list, and a non-object root gives an empty page with checking false.
        val page = parse(j("""{"questions":[{"id":"q1","text":"Gender?","choices":["female","male"]},
            {"id":" ","text":"x"},{"id":"q3"},{"id":"q4","text":"Free?"}],"checking":true}"""))
        val (q1, q4) = Question("q1", "Gender?", listOf("female", "male")) to Question("q4", "Free?", emptyList())
        assertEquals(Questions.Page(listOf(q1, q4), true), page)
        assertEquals(Questions.Page(emptyList(), false), parse(j("[]")))
        // The suffix is added only when the flag is set and the question has choices.
        assertEquals("Gender? (in your own words)", title(q1, true))
        assertEquals("Gender?", title(q1, false))
        assertEquals("Free?", title(q4, true))
        // A session away since 1 000 is due at 301 000 (300 000 ms later) but not at 300 999; an
        // away time of 0 is never due.
        cases(0L to 600_000L to false, 1_000L to 301_000L to true, 1_000L to 300_999L to false) { (away, now) ->
            dueOnResume(away, now)
        }
    }

    @Test
    fun atomTexts() {
        // For R, v comes first, then cl, then "#" + id, then "#?". N drops a ".0". L joins the
        // items it knows with ", " and skips the unknown type. M follows the "o" order, skipping
        // missing keys, or else the object's own order, joining "key: value" with " · ". D shows
        // date, time and tz, or only the year for p "Y".
        cases("""{"t":"R","v":"Alice","cl":"Person"}""" to "Alice", """{"t":"R","cl":"Person"}""" to "Person",
            """{"t":"R","id":"42"}""" to "#42", """{"t":"R"}""" to "#?", """{"t":"N","v":3.0}""" to "3",
            """{"t":"N","v":2.5}""" to "2.5",
            """{"t":"L","v":[{"t":"R","v":"A"},{"t":"Z"},{"t":"N","v":2}]}""" to "A, 2",
            """{"t":"M","v":{"b":{"t":"N","v":1},"a":"x"},"o":["a","gone","b"]}""" to "a: x \u00b7 b: 1",
            """{"t":"M","v":{"b":{"t":"N","v":1},"a":"x"}}""" to "b: 1 \u00b7 a: x",
            """{"t":"D","v":"2024-03-05T14:30:00Z","tz":"UTC"}""" to "2024-03-05 14:30 UTC",
            """{"t":"D","v":"2024-03-05","p":"Y"}""" to "2024", """{"t":"D","v":"2024-03-05"}""" to "2024-03-05",
        ) { Atoms.text(j(it)) }
    }

    @Test
    fun markdownEntityLinksAndUrls() {
        // Entity links become entityId spans for a relative path, whose query is dropped, and for
        // an absolute site URL with a numeric id; the link with a non-numeric id stays a plain url
        // span.
        assertEquals(listOf(Span("See "), Span("Al", entityId = "42"), Span(", "),
            Span("Bo", entityId = "7"), Span(" and "), Span("x", url = "https://x.org/entity/a")),
            Markdown.parse("See [Al](/entity/42?t=1), [Bo]($site/entity/7) and [x](https://x.org/entity/a)"))
    }

    @Test
    fun personCardsCapsAndThumb() {
        // Entries without an id are dropped and at most five cards are kept. The name defaults to
        // the id and the kind to Person. Facts with no label or a blank value are dropped and the
        // rest are capped at five. Only a relative /media/<hex24> thumb is kept, and a blank desc
        // becomes null.
        val facts = (1..7).joinToString(",") { """{"label":"L$it","value":"v$it"}""" }
        val cards = PersonCards.parse(j("""[{"name":"No id"},{"id":"1","thumb":"/media/$hex24","private":true,
            "facts":[{"value":"nolabel"},{"label":"blank","value":" "},$facts]},
            {"id":"2","name":"Bo","kind":"Org","thumb":"https://x.org/media/$hex24","desc":" "},
            {"id":"3"},{"id":"4"},{"id":"5"},{"id":"6"}]"""))
        assertEquals(listOf("1", "2", "3", "4", "5"), cards.map { it.id })
        val five = (1..5).map { "L$it" to "v$it" }
        assertEquals(PersonCard("1", "1", "Person", "/media/$hex24", five, null, true), cards[0])
        assertEquals(PersonCard("2", "Bo", "Org", null, emptyList(), null, false), cards[1])
    }

    @Test
    fun webPathRules() = with(WebPaths) {
        // Stackable paths are a numeric id, optionally followed by a slug, explore/<number>, and
        // claims/<lower-case hex24>. Bare explore, upper-case hex and an id with letters are not.
        cases("/webview/42" to true, "/webview/42/alice-b" to true, "/webview/explore/7" to true,
            "/webview/claims/$hex24" to true, null to false, "/webview/explore" to false,
            "/webview/claims/${hex24.uppercase()}" to false, "/webview/4a" to false) { stackable(it) }
        // The URL must be on the given site and its path must be /webview or lie beneath it, so
        // "/webviewx" fails, and so does the same path on another host.
        cases("$site/webview" to true, "$site/webview/explore?q=1" to true, "$site/webviewx" to false,
            "has spaces /webview/" to false, null to false, "https://other.org/webview/42" to false) {
            allowedUrl(it, site)
        }
        // A hex24 id under /media/ is taken from a relative or absolute URL, optionally with /t
        // and a query; upper-case hex or another suffix such as /full gives null.
        cases("/media/$hex24/t?x=1" to hex24, "$site/media/$hex24" to hex24, "/media/${hex24.uppercase()}" to null,
            "/media/$hex24/full" to null) { mediaId(it) }
    }
}
