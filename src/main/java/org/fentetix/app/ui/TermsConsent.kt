/*
 * Builds a signup consent row and a full-screen dialog that shows the Terms of Use and Privacy
 * Policy pages in a WebView. TermsConsent keeps one page value: -1 hides the dialog, and 0 or 1
 * shows it on that tab. Unchecking happens in place. Checking only comes from the dialog's Agree,
 * which calls onChange(true) and resets the page to -1. Closing or agreeing wipes the app's
 * WebView storage and cookies. SignupCheck is a separate plain toggle row, and both rows use
 * SignupCheckbox.
 */
package org.fentetix.app.ui

import android.content.Intent
import android.webkit.CookieManager
import android.webkit.WebResourceRequest
import android.webkit.WebStorage
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.asPaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawing
import androidx.compose.foundation.text.ClickableText
import androidx.compose.material3.Button
import androidx.compose.material3.Checkbox
import androidx.compose.material3.CheckboxDefaults
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Tab
import androidx.compose.material3.TabRow
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.scale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import org.fentetix.app.data.Links

@Composable
fun TermsConsent(
    checked: Boolean,
    onChange: (Boolean) -> Unit,
    termsUrl: String?,
    privacyUrl: String?
) {
    // The value is not keyed on the URLs, so it survives their change. Any value of 0 or above
    // opens the dialog further down.
    var page by remember { mutableIntStateOf(-1) } // 0 terms · 1 privacy
    val primary = MaterialTheme.colorScheme.primary
    // Each document name carries a "doc" annotation whose item is its tab index as a string. The
    // click handler reads that index back by character offset.
    val label = buildAnnotatedString {
        append("I have read and agree to the ")
        pushStringAnnotation("doc", "0")
        withStyle(SpanStyle(color = primary, textDecoration = TextDecoration.Underline)) { append("Terms of Use") }
        pop()
        append(" and the ")
        pushStringAnnotation("doc", "1")
        withStyle(SpanStyle(color = primary, textDecoration = TextDecoration.Underline)) { append("Privacy Policy") }
        pop()
        append(".")
    }
    // Either document's name opens that document; elsewhere the text acts like the checkbox.
    Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
        // If the box is checked, a tap unchecks it at once. If it is unchecked, the tap opens the
        // Terms tab instead of checking it, so consent can only become true through Agree.
        SignupCheckbox(checked, { if (checked) onChange(false) else page = 0 })
        // The handler looks up annotations at the tapped offset. For example, a tap inside
        // "Privacy Policy" finds item "1", and page becomes 1 whether or not the box is checked. A
        // tap on plain text with the box checked calls onChange(false) and keeps the dialog hidden
        // (-1); with the box unchecked it opens tab 0.
        ClickableText(
            text = label,
            style = MaterialTheme.typography.bodySmall.copy(color = MaterialTheme.colorScheme.onSurface),
            onClick = { offset ->
                val span = label.getStringAnnotations("doc", offset, offset).firstOrNull()
                val doc = span?.item?.toIntOrNull()
                page = doc ?: if (checked) {
                    onChange(false)
                    -1
                } else 0
            }
        )
    }

    // The agree path reports consent before hiding the dialog. Closing only hides it, leaving
    // checked unchanged.
    if (page >= 0) {
        PolicyDialog(
            page = page,
            onPage = { page = it },
            termsUrl = termsUrl,
            privacyUrl = privacyUrl,
            onClose = { page = -1 },
            onAgree = { onChange(true); page = -1 }
        )
    }
}

/** Checkbox tinted with the theme's primary colour. */
@Composable
fun SignupCheckbox(checked: Boolean, onToggle: () -> Unit) {
    // Checked and unchecked use the same colour, so the empty box border matches the filled one.
    val primary = MaterialTheme.colorScheme.primary
    Checkbox(
        checked = checked,
        onCheckedChange = { onToggle() },
        modifier = Modifier.scale(1.2f),
        colors = CheckboxDefaults.colors(
            checkedColor = primary,
            uncheckedColor = primary
        )
    )
}

/** The custom checkbox with a text label; the whole row toggles. */
@Composable
fun SignupCheck(checked: Boolean, onChange: (Boolean) -> Unit, label: String) {
    // Both the row and the box call onChange with the inverse of the current value. Unlike the
    // consent checkbox, this row can set true directly.
    Row(Modifier.fillMaxWidth().clickable { onChange(!checked) }, verticalAlignment = Alignment.CenterVertically) {
        SignupCheckbox(checked) { onChange(!checked) }
        Text(label, style = MaterialTheme.typography.bodyMedium)
    }
}

/** In-app view of the Terms or Privacy page. The tabs switch between the
 *  two documents; Agree accepts both. */
@Composable
private fun PolicyDialog(
    page: Int,
    onPage: (Int) -> Unit,
    termsUrl: String?,
    privacyUrl: String?,
    onClose: () -> Unit,
    onAgree: () -> Unit
) {
    // The same lambda serves dialog dismissal and the Close button, so every way out except Agree
    // clears web data through this one path.
    val close = { clearWebData(); onClose() }
    // Full-screen, edge-to-edge: the content is padded clear of the system bars.
    val safe = WindowInsets.safeDrawing.asPaddingValues()
    // Platform default width is turned off so the Surface can fill the screen. The system bars are
    // not fitted, which is why the safe-drawing padding is added by hand.
    Dialog(
        onDismissRequest = close,
        properties = DialogProperties(usePlatformDefaultWidth = false, decorFitsSystemWindows = false)
    ) {
        Surface(
            modifier = Modifier.fillMaxSize().padding(safe).padding(12.dp),
            shape = MaterialTheme.shapes.large
        ) {
            Column(Modifier.fillMaxSize()) {
                // Document switcher.
                TabRow(selectedTabIndex = page) {
                    Tab(selected = page == 0, onClick = { onPage(0) }, text = {
                        Text("Terms of Use", Modifier.padding(vertical = 12.dp))
                    })
                    Tab(selected = page == 1, onClick = { onPage(1) }, text = {
                        Text("Privacy Policy", Modifier.padding(vertical = 12.dp))
                    })
                }
                // The tab is chosen before the URL, so one tab can show the fallback text while
                // the other shows a page.
                val url = if (page == 0) termsUrl else privacyUrl
                if (url == null) {
                    Text(
                        "This server has no web address, so its terms cannot be shown " +
                        "here. Read them on the organisation's web site.",
                        Modifier.weight(1f).padding(16.dp),
                        style = MaterialTheme.typography.bodyMedium
                    )
                } else {
                    PolicyPage(url, Modifier.weight(1f).fillMaxWidth())
                }
                Text(
                    "You accept the Terms of Use and the Privacy Policy together.",
                    Modifier.padding(horizontal = 16.dp, vertical = 6.dp),
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.bodySmall
                )
                // Close and Agree both wipe the web page's cookies and storage
                // before going back.
                Row(
                    Modifier.fillMaxWidth().padding(12.dp),
                    horizontalArrangement = Arrangement.spacedBy(8.dp, Alignment.End),
                    verticalAlignment = Alignment.Top
                ) {
                    OutlinedButton(
                        onClick = close
                    ) {
                        Text(
                            "Close",
                            style = MaterialTheme.typography.labelLarge,
                            color = MaterialTheme.colorScheme.onSurface
                        )
                    }
                    // Agree is enabled when at least one address exists. That means a user can
                    // agree while the current tab shows only the fallback text. Data is wiped
                    // before onAgree runs.
                    Button(
                        onClick = { clearWebData(); onAgree() },
                        enabled = termsUrl != null || privacyUrl != null
                    ) {
                        Text(
                            "Agree",
                            style = MaterialTheme.typography.labelLarge
                                .copy(fontWeight = FontWeight.ExtraBold),
                            color = MaterialTheme.colorScheme.onPrimary
                        )
                    }
                }
            }
        }
    }
}

/** Shows one policy page in a WebView, rebuilt for each url. Links that leave
 *  the page's origin open in an external app. */
@Composable
private fun PolicyPage(url: String, modifier: Modifier) {
    val context = LocalContext.current
    // Keyed on the URL, so switching tabs starts a new load with the progress bar shown again.
    val loading = remember(url) { mutableStateOf(true) }
    // This origin is the reference that every navigation target is compared against in
    // shouldOverrideUrlLoading.
    val origin = Links.origin(url)
    Column(modifier) {
        if (loading.value) LinearProgressIndicator(Modifier.fillMaxWidth())
        // The AndroidView factory runs once per composition node. Keying on the URL throws away
        // the old WebView and builds a new one, so changing tabs actually loads the other
        // document.
        key(url) {
            AndroidView(
                modifier = Modifier.fillMaxSize(),
                factory = {
                    WebView(it).apply {
                        // Script and DOM storage are on so policy pages can render. Local file and
                        // content-provider access are off.
                        settings.javaScriptEnabled = true
                        settings.domStorageEnabled = true
                        settings.allowFileAccess = false
                        settings.allowContentAccess = false
                        webViewClient = object : WebViewClient() {
                            override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest): Boolean {
                                val target = request.url
                                // Only http or https targets with exactly the same origin count as
                                // same-site. Any other scheme, such as mailto, always leaves the
                                // WebView.
                                val sameSite = (target.scheme == "http" || target.scheme == "https") &&
                                        Links.origin(target.toString()) == origin
                                // Returning false lets the WebView load the same-origin page
                                // itself.
                                if (sameSite) return false
                                // Only top-level navigations are handed to another app. Off-origin
                                // navigations inside frames are simply dropped.
                                if (request.isForMainFrame) {
                                    try {
                                        // NEW_TASK lets the start succeed even if this context is
                                        // not an Activity. Failures, such as no app that can
                                        // handle the link, are ignored.
                                        context.startActivity(
                                            Intent(Intent.ACTION_VIEW, target)
                                                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                                        )
                                    } catch (_: Exception) { }
                                }
                                // Returning true cancels the load inside the WebView for every
                                // off-origin target.
                                return true
                            }
                            // The bar is hidden on the first finished load and is not shown again
                            // for later navigations in the same WebView.
                            override fun onPageFinished(view: WebView, url: String?) { loading.value = false }
                        }
                        loadUrl(url)
                    }
                }
            )
        }
    }
}

/** Wipe the WebView's stored data and cookies. */
private fun clearWebData() {
    // Both storage singletons are app-wide, so this clears data for every WebView in the process,
    // not just the policy page.
    try {
        WebStorage.getInstance().deleteAllData()
        // The null callback means the removal is not awaited; it may still be running when the
        // dialog closes.
        CookieManager.getInstance().removeAllCookies(null)
    } catch (_: Exception) { }
}
