package org.fentetix.app.data

import java.net.URLDecoder
import java.security.MessageDigest
import java.security.SecureRandom
import java.util.Base64

/**
 * App-session auth: PKCE codes on device and parsing of the
 * koapp://signin deep link.
 */
object AppAuth {

    /** base64url, unpadded — the PKCE encoding. */
    private val b64 = Base64.getUrlEncoder().withoutPadding()

    /**
     * A fresh PKCE verifier: 32 random bytes, base64url'd; the S256
     * challenge is sha256(verifier) base64url'd.
     */
    fun verifier(): String = ByteArray(32).also { SecureRandom().nextBytes(it) }
        .let { b64.encodeToString(it) }

    fun challenge(verifier: String): String =
        b64.encodeToString(MessageDigest.getInstance("SHA-256").digest(verifier.toByteArray(Charsets.US_ASCII)))

    /**
     * Shape of a valid `pair` id (kop_<12 hex>_<32 hex>); a link whose id
     * does not match is rejected as not a sign-in link.
     */
    private val pairPattern = Regex("^kop_[a-f0-9]{12}_[a-f0-9]{32}$")

    data class SignInLink(val pair: String, val manifest: String?)

    fun parseSignIn(link: String?): SignInLink? {
        if (link == null) return null
        val raw = link.trim()
        if (!raw.startsWith("koapp://signin", ignoreCase = true)) return null
        // A link with no '?' or with pairs lacking '=' yields no parameters; for a repeated key
        // the last value wins. A malformed escape rejects the link.
        val q = try {
            raw.substringAfter('?', "").split("&")
                .filter { '=' in it }
                .associate { it.substringBefore('=') to URLDecoder.decode(it.substringAfter('='), "UTF-8") }
        } catch (_: IllegalArgumentException) {
            return null
        }
        val pair = q["pair"] ?: return null
        // The match runs on the decoded value and accepts only lowercase hex.
        if (!pairPattern.matches(pair)) return null
        return SignInLink(pair, q["manifest"])
    }
}
