/*
 * Shows the server's web app inside a WebView under a top bar, with a shared WebController holding
 * the page state that the UI and the WebView callbacks both use. The WebView's callbacks write
 * page origin, load progress and document title into the controller, and the bar and progress
 * indicator read them back. A LaunchedEffect keyed on the controller's request loads webUrl plus
 * path into the attached view, and a DisposableEffect detaches and clears that view when the
 * screen leaves composition. Navigation inside the page is split between loading in place and
 * handing off to an outside app. Settings keeps the display mode in Compose state, so the overflow
 * menu's label follows it.
 */
package org.fentetix.app.ui

import android.content.Context
import android.graphics.Bitmap
import android.content.Intent
import android.net.Uri
import android.webkit.WebChromeClient
import android.webkit.WebResourceRequest
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material.icons.filled.Cable
import androidx.compose.material.icons.filled.Cached
import androidx.compose.material.icons.filled.Menu
import androidx.compose.material.icons.filled.MoreVert
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material.icons.filled.HowToReg
import androidx.compose.material3.Badge
import androidx.compose.material3.BadgedBox
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.lifecycle.viewmodel.compose.viewModel
import org.fentetix.app.data.Links
import org.fentetix.app.data.WebPaths

/**
 * Shows the server's web app in a WebView. Top bar: title, side menu or back,
 * notifications, approvals and an overflow menu (refresh/leave/mode).
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun WebScreen(
    web: WebController,
    openMenu: () -> Unit,
    bell: @Composable () -> Unit,
    onBack: (() -> Unit)? = null
) {
    Scaffold(
        topBar = {
            TopAppBar(
                // The loaded page's own title; an empty or URL-like title
                // falls back to the wordmark.
                title = {
                    val pageTitle = web.docTitle
                    if (onBack == null &&
                        (pageTitle.isEmpty() ||
                            pageTitle.startsWith("http://") ||
                            pageTitle.startsWith("https://"))
                    ) {
                        // The wordmark replaces the title only on the top-level screen; when
                        // onBack is set, an empty or URL-like title is still shown as is.
                        Text(CoreConfig.WORDMARK)
                    } else {
                        WebTitle(pageTitle)
                    }
                },
                navigationIcon = {
                    if (onBack != null) {
                        // A back handler replaces the side-menu button, so a screen opened with
                        // onBack has no way to open the menu from here.
                        IconButton(onClick = onBack) { Icon(Icons.Filled.ArrowBack, "Back") }
                    } else {
                        IconButton(onClick = openMenu) { Icon(Icons.Filled.Menu, "Menu") }
                    }
                },
                actions = {
                    bell()
                    ApprovalsButton()
                    Box {
                        // The open/closed flag is remembered inside this Box, and every item below
                        // clears it after acting, so the menu closes on any choice.
                        var menu by remember { mutableStateOf(false) }
                        IconButton(onClick = { menu = true }) { Icon(Icons.Filled.MoreVert, "More") }
                        DropdownMenu(menu, { menu = false }) {
                            DropdownMenuItem(
                                text = { Text("Refresh page") },
                                leadingIcon = { Icon(Icons.Filled.Refresh, null) },
                                onClick = { web.reload(); menu = false }
                            )
                            DropdownMenuItem(
                                text = { Text("Return to Connect") },
                                leadingIcon = { Icon(Icons.Filled.Cable, null) },
                                onClick = { web.onClose(); menu = false }
                            )
                            HorizontalDivider()
                            // The label names the mode you would switch to, and it tracks changes
                            // because Settings.mode is backed by Compose state.
                            DropdownMenuItem(
                                text = {
                                    Text(if (Settings.mode == Mode.Mirror) "Switch to browser mode" else "Switch to mirror mode")
                                },
                                leadingIcon = { Icon(Icons.Filled.Cached, null) },
                                onClick = { Settings.setMode(if (Settings.mode == Mode.Mirror) Mode.Browser else Mode.Mirror); menu = false }
                            )
                        }
                    }
                }
            )
        }
    ) { padding ->
        Column(Modifier.padding(padding).fillMaxSize()) {
            // With no web address the WebView is never created, so web.view stays null and the
            // load effect below does nothing.
            if (web.webUrl.isEmpty()) {
                Text("This server has no web address, so this page cannot be shown in the app.", modifier = Modifier.padding(24.dp))
            } else {
                // Progress runs from 0 to 100 as reported by onProgressChanged; for example 40
                // draws the bar at 0.4 of its width, and it disappears at 100.
                if (web.progress < 100) {
                    LinearProgressIndicator(progress = { web.progress / 100f }, modifier = Modifier.fillMaxWidth())
                }
                // The WebView is handed to the controller, which loads pages into it.
                Box(Modifier.fillMaxSize()) {
                    AndroidView(
                        modifier = Modifier.fillMaxSize(),
                        factory = { ctx ->
                            WebView(ctx).apply {
                                // JavaScript and DOM storage are on for the web app, while file
                                // and content URLs, mixed HTTP content on HTTPS pages and extra
                                // windows are all refused.
                                settings.javaScriptEnabled = true
                                settings.domStorageEnabled = true
                                settings.allowFileAccess = false
                                settings.allowContentAccess = false
                                settings.mixedContentMode = WebSettings.MIXED_CONTENT_NEVER_ALLOW
                                settings.setSupportMultipleWindows(false)
                                webViewClient = object : WebViewClient() {
                                    // The legacy bridge answers only while the shown page is on our origin.
                                    override fun onPageStarted(view: WebView, url: String?, favicon: Bitmap?) {
                                        // The origin is recomputed at the start of every page
                                        // load, including redirects, so it tracks what is actually
                                        // being shown.
                                        web.currentOrigin = Links.origin(url)
                                    }

                                    override fun shouldOverrideUrlLoading(view: WebView, req: WebResourceRequest): Boolean {
                                        val url = req.url.toString()
                                        // The site's own /webview pages load in place. Otherwise
                                        // && binds tighter than ||, so this reads as (web address
                                        // prefix, or a localhost URL containing "oauth") and the
                                        // current path containing "/oauth/". Only then does the
                                        // WebView load the URL itself; every other navigation goes
                                        // to a system tab.
                                        if (WebPaths.allowedUrl(url, Links.origin(web.webUrl)) || (url.startsWith(web.webUrl)
                                                || url.startsWith("http://localhost") && url.contains("oauth")) &&
                                            web.path.contains("/oauth/")
                                        ) return false
                                        // ctx is the context given to the factory, captured when
                                        // the view is built.
                                        openSystemTab(ctx, url)
                                        return true
                                    }
                                }
                                webChromeClient = object : WebChromeClient() {
                                    override fun onProgressChanged(view: WebView, newProgress: Int) {
                                        // Writing into the controller recomposes the progress
                                        // indicator above.
                                        web.progress = newProgress
                                    }

                                    override fun onReceivedTitle(view: WebView, title: String?) {
                                        // A null title becomes an empty string, which on the
                                        // top-level screen shows the wordmark.
                                        web.docTitle = title.orEmpty()
                                    }
                                }
                                // The load effect finds the view only through web.view; if it is
                                // still null when the effect runs, nothing loads until web.request
                                // changes.
                                web.attach(this)
                                web.view = this
                            }
                        }
                    )
                }
            }
        }
    }
    // Keyed on web.request, so the page loads again only when the request value changes, not on
    // every recomposition.
    LaunchedEffect(web.request) {
        val v = web.view ?: return@LaunchedEffect
        if (web.webUrl.isEmpty()) return@LaunchedEffect
        val target = web.webUrl + web.path
        // The script is installed before the load starts, so it is already present on the page
        // being requested.
        web.installScript(v)
        // Reloading when the view already shows the target still fetches fresh content, since
        // loading the same URL again would not.
        if (v.url == target) v.reload() else v.loadUrl(target)
    }
    // Keyed on Unit, so this is set up once; clearing web.view on dispose stops later effects from
    // loading into a view that has been removed.
    DisposableEffect(Unit) { onDispose { web.view?.let { web.detach(it) }; web.view = null } }
}

/** The title bar's text: the page's own title on one line. */
@Composable
fun WebTitle(title: String) {
    Text(title, maxLines = 1, overflow = TextOverflow.Ellipsis)
}

/** Opens the disclosure requests that wait for the user's approval; shown only while some wait. */
@Composable
fun ApprovalsButton() {
    val vm = viewModel<AppViewModel>()
    // A null messages object counts as nothing waiting.
    val waiting = vm.messages?.pendingCount ?: 0
    if (waiting == 0) return
    // Opens the requests page in the app's web view, not in this screen's controller directly.
    IconButton(onClick = { vm.openWeb(WebPage.Requests, WebPaths.REQUESTS) }) {
        BadgedBox(badge = { Badge { Text(waiting.toString()) } }) { Icon(Icons.Filled.HowToReg, "Approvals") }
    }
}

/** Opens [url] outside the app; nothing happens when no app can show it. */
fun openSystemTab(context: Context, url: String) {
    // Any exception from startActivity, such as having no app for the URL, is swallowed; NEW_TASK
    // lets the launch work from a context that is not an Activity.
    try {
        context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
    } catch (_: Exception) {
    }
}

/**
 * Holds the fallback title shown by the top bar.
 */
object CoreConfig {
    /** The name shown when a page has no title of its own. */
    const val WORDMARK = "Knowledge Objects"
}

/** Where web pages open: in the app's mirror of the site, or in the browser. */
enum class Mode { Mirror, Browser }

/**
 * App-wide display mode, held in memory only, so each process starts in Mirror; because it is
 * Compose state, any composable that reads mode recomposes when setMode changes it.
 */
object Settings {
    private var current by mutableStateOf(Mode.Mirror)
    /**
     * Read-only to callers; all writes go through setMode.
     */
    val mode: Mode get() = current
    fun setMode(mode: Mode) {
        current = mode
    }
}
