package org.fentetix.app.ui

import android.webkit.CookieManager
import android.webkit.JavascriptInterface
import android.webkit.WebStorage
import android.webkit.WebView
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.webkit.ScriptHandler
import androidx.webkit.WebViewCompat
import androidx.webkit.WebViewFeature
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import org.fentetix.app.data.Links
import org.fentetix.app.data.Session
import org.fentetix.app.data.WebPaths
import org.fentetix.app.data.s

// Drives the app's WebView: which page is shown, navigation requests and
// the JavaScript bridge to the native session.
class WebController(
    private val scope: CoroutineScope,
    private val session: Session,
    internal val onSessionEnded: () -> Unit
) {
    val webUrl: String = session.profile.webUrl.trimEnd('/')
    private val origin: String? = Links.origin(webUrl)

    var page: WebPage by mutableStateOf(WebPage.Search)
        private set
    var path: String by mutableStateOf(WebPaths.SEARCH)
        private set
    var request by mutableIntStateOf(0)
        private set
    var progress by mutableIntStateOf(100)
    var returnTo: Tab = Tab.Chat
    var onClose: () -> Unit = {}
    var onOpen: (String) -> Unit = {}
    var docTitle: String by mutableStateOf("")

    // Origin of the page currently shown; the legacy bridge only answers
    // while it matches the configured origin.
    @Volatile
    internal var currentOrigin: String? = null

    // Registered document-start script, replaced on each install.
    private var script: ScriptHandler? = null
    internal var view: WebView? = null
    private val refreshLock = Mutex()

    /**
     * Both features are required; otherwise the legacy interface is used.
     */
    val modern: Boolean =
        WebViewFeature.isFeatureSupported(WebViewFeature.DOCUMENT_START_SCRIPT) &&
            WebViewFeature.isFeatureSupported(WebViewFeature.WEB_MESSAGE_LISTENER)

    fun open(page: WebPage, path: String) {
        this.page = page
        this.path = path
        // The counter changes even when page and path are unchanged, so observers reload on a
        // repeated open.
        request++
    }

    fun reload() {
        request++
    }

    private fun userJson(): String {
        // With no user this returns "", not "{}".
        val u = session.user ?: return ""
        val id = u.s("id") ?: session.profile.userId
        // The id is written under both "id" and "_id", replacing any existing values, and falls
        // back to the profile userId.
        return JsonObject(u + mapOf("id" to JsonPrimitive(id), "_id" to JsonPrimitive(id)))
            .toString()
    }

    // Shared by the legacy addJavascriptInterface path and the modern
    // WebMessageListener path - one definition, two transports.
    internal suspend fun refreshToken(): String = refreshLock.withLock {
        try {
            // Dropping the cached token first makes this a real refresh; the mutex serializes
            // concurrent callers so each one runs its own refresh in turn.
            session.accessToken = null
            if (session.refresh()) session.accessToken ?: ""
            else {
                // Launched rather than called inline, so onSessionEnded runs outside the lock; the
                // caller still gets "".
                scope.launch { onSessionEnded() }
                ""
            }
        } catch (_: Exception) {
            ""
        }
    }

    private fun bridgeScript(): String {
        // JsonPrimitive.toString() yields a quoted, escaped JS string literal. The user JSON is
        // wrapped again, so user() returns a string the page must parse.
        val token = JsonPrimitive(session.accessToken ?: "").toString()
        val user = JsonPrimitive(userJson()).toString()
        return """
            (function () {
              if (window.KOAppNative) return;
              var waiting = [], listening = false;
              function bridge() {
                var b = window.koAppBridge;
                if (b && !listening) { listening = true; b.onmessage = function (e) { var done = waiting.shift(); if (done) done(String(e.data || '')); }; }
                return b;
              }
              window.KOAppNative = {
                token: function () { return $token; },
                user: function () { return $user; },
                refresh: function () { return new Promise(function (resolve) { var b = bridge(); if (!b) { resolve(''); return; } waiting.push(resolve); b.postMessage('refresh'); }); },
                close: function () { var b = bridge(); if (b) b.postMessage('close'); },
                open: function (p) { var b = bridge(); if (b) b.postMessage('open:' + String(p)); }
              };
            })();
        """.trimIndent()
    }

    // The injected script carries the current token and user, so the
    // previous registration is replaced, not accumulated.
    fun installScript(view: WebView) {
        // Without a parseable origin, nothing is injected or attached.
        val o = origin ?: return
        if (!modern) return
        script?.remove()
        script = WebViewCompat.addDocumentStartJavaScript(view, bridgeScript(), setOf(o))
    }

    // Preferred: addWebMessageListener, limited to the main frame of our
    // origin. Without support, falls back to addJavascriptInterface.
    fun attach(view: WebView) {
        val o = origin ?: return
        if (!modern) {
            view.addJavascriptInterface(Bridge(), "KOAppNative")
            return
        }
        WebViewCompat.addWebMessageListener(view, "koAppBridge", setOf(o)) { v, message, sourceOrigin, isMainFrame, reply ->
            if (!isMainFrame || Links.origin(sourceOrigin.toString()) != o) return@addWebMessageListener
            when (val data = message.data ?: return@addWebMessageListener) {
                "refresh" -> scope.launch { reply.postMessage(refreshToken().also { installScript(v) }) }
                "close" -> scope.launch { onClose() }
                else -> if (data.startsWith("open:")) data.removePrefix("open:").let { if (WebPaths.stackable(it)) scope.launch { onOpen(it) } }
            }
        }
        installScript(view)
    }

    fun detach(view: WebView) {
        script?.remove()
        script = null
        // This mirrors attach, which only registers the listener under these conditions.
        if (modern && origin != null) {
            try {
                WebViewCompat.removeWebMessageListener(view, "koAppBridge")
            } catch (_: Exception) {
            }
        }
    }

    // Legacy path only. Every method re-checks currentOrigin itself, since
    // the interface is visible to whatever page the view shows.
    inner class Bridge {
        /**
         * A null origin never counts as ours.
         */
        private fun ours() = origin != null && currentOrigin == origin

        @JavascriptInterface
        fun token(): String = if (ours()) session.accessToken ?: "" else ""

        @JavascriptInterface
        fun user(): String = if (ours()) userJson() else ""

        // Forced refresh: discard the cached access token and refresh the
        // session. Returns the new token, or "" when the refresh fails -
        // in that case the session is ended first.
        @JavascriptInterface
        fun refresh(): String = if (ours()) runBlocking { refreshToken() } else ""

        @JavascriptInterface
        fun close() {
            if (ours()) scope.launch { onClose() }
        }

        @JavascriptInterface
        fun open(path: String) {
            if (ours() && WebPaths.stackable(path)) scope.launch { onOpen(path) }
        }
    }

    fun back(): Boolean {
        val wv = view ?: return false
        // Returning false lets the caller handle back itself.
        if (!wv.canGoBack()) return false
        wv.goBack()
        return true
    }

    companion object {
        fun clearStorage() {
            try {
                WebStorage.getInstance().deleteAllData()
                CookieManager.getInstance().removeAllCookies(null)
            } catch (_: Exception) {
            }
        }
    }
}
