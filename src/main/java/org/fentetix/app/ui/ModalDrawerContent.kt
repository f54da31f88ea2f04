/*
 * Builds the contents of the app's navigation drawer: a profile header, items that switch the
 * current tab or open an in-app web page, an optional item that opens the profile's web address in
 * another app, and account actions. Each item's onClick changes state on the view model or starts
 * an activity, then launches a coroutine on the given scope to close the drawer. Which item is
 * highlighted depends on vm.tab and web.page, and badge counts come from the messages controller.
 * These values are read while composing. The top-level go helper is shared by the items that only
 * set a tab.
 */
package org.fentetix.app.ui

import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.Chat
import androidx.compose.material.icons.automirrored.filled.Logout
import androidx.compose.material.icons.automirrored.filled.OpenInNew
import androidx.compose.material.icons.filled.AlternateEmail
import androidx.compose.material.icons.filled.Call
import androidx.compose.material.icons.filled.DeleteForever
import androidx.compose.material.icons.filled.HowToReg
import androidx.compose.material.icons.filled.Hub
import androidx.compose.material.icons.filled.LockOpen
import androidx.compose.material.icons.filled.Search
import androidx.compose.material.icons.filled.Shield
import androidx.compose.material.icons.filled.SwapHoriz
import androidx.compose.material3.Badge
import androidx.compose.material3.DrawerState
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.NavigationDrawerItem
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import org.fentetix.app.data.Profile
import org.fentetix.app.data.WebPaths

/**
 * Holds the dependencies the drawer items read or act on. Because invoke is an operator extension
 * on ColumnScope, it can only be called with a ColumnScope receiver, and its items are added to
 * the caller's column.
 */
internal class ModalDrawerContent(
    private val vm: AppViewModel,
    private val scope: CoroutineScope,
    private val drawer: DrawerState,
    private val web: WebController,
    private val profile: Profile,
    private val context: Context,
    private val messages: MessagesController,
) {
    @Composable
    operator fun ColumnScope.invoke() {
            Column(
                modifier = Modifier.padding(horizontal = 20.dp, vertical = 16.dp),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start,
            ) {
                Text(profile.title, style = MaterialTheme.typography.titleMedium)
                // The subtitle uses userName, or username when userName is blank. Blank parts are
                // then dropped and the rest joined with " · ". For example, userName "", username
                // "ann" and host "h" give "ann · h". If all three are blank, the result is an
                // empty line.
                val sub = listOf(profile.userName.ifBlank { profile.username }, profile.host)
                    .filter { it.isNotBlank() }.joinToString(" · ")
                Text(sub, style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.onSurfaceVariant)
            }
            HorizontalDivider()
            Spacer(Modifier.height(8.dp))
            NavigationDrawerItem(
                label = { Text("Chat") }, selected = vm.tab == Tab.Chat, icon = { Icon(Icons.AutoMirrored.Filled.Chat, null) },
                onClick = { go(vm, scope, drawer, Tab.Chat) }, modifier = Modifier.padding(horizontal = 12.dp))
            NavigationDrawerItem(
                label = { Text("Messages") },
                selected = vm.tab == Tab.Messages,
                icon = { Icon(Icons.Filled.Call, null) },
                onClick = { go(vm, scope, drawer, Tab.Messages) },
                modifier = Modifier.padding(horizontal = 12.dp),
                badge = { if (messages.unread > 0) Badge { Text(messages.unread.toString()) } },
            )
            // Each triple pairs a web page with its path and icon, and the loop emits one drawer
            // item per triple in this order.
            listOf(
                Triple(WebPage.Search, WebPaths.SEARCH, Icons.Filled.Search),
                Triple(WebPage.Explore, WebPaths.EXPLORE, Icons.Filled.Hub),
                Triple(WebPage.Claims, WebPaths.CLAIMS, Icons.Filled.HowToReg),
                Triple(WebPage.Requests, WebPaths.REQUESTS, Icons.Filled.LockOpen),
                Triple(WebPage.Reviews, WebPaths.REVIEWS, Icons.Filled.Shield),
            ).forEach { (page, path, icon) ->
                val label = when (page) {
                    WebPage.Search -> "Search"
                    WebPage.Explore -> "Explore"
                    WebPage.Claims -> "Claims"
                    WebPage.Requests -> "Disclosures"
                    else -> "Reviews"
                }
                // This item is highlighted only while the Web tab is showing this same page. The
                // click opens the page with its path and then sets web.returnTo to Chat.
                NavigationDrawerItem(
                    label = { Text(label) }, selected = vm.tab == Tab.Web && web.page == page,
                    icon = { Icon(icon, null) },
                    onClick = { vm.openWeb(page, path); web.returnTo = Tab.Chat; scope.launch { drawer.close() } },
                    modifier = Modifier.padding(horizontal = 12.dp),
                    badge = {
                        when (page) {
                            // Badges appear only for counts above zero, so a zero count shows no
                            // badge rather than "0".
                            WebPage.Requests -> if (messages.pendingCount > 0) Badge { Text(messages.pendingCount.toString()) }
                            WebPage.Reviews -> if (messages.reviewCount > 0) Badge { Text(messages.reviewCount.toString()) }
                            else -> {}
                        }
                    },
                )
            }
            // The external link item is left out entirely when the profile has no web address.
            if (profile.webUrl.isNotBlank()) {
                NavigationDrawerItem(
                    label = { Text("Your page") }, selected = false, icon = { Icon(Icons.AutoMirrored.Filled.OpenInNew, null) },
                    onClick = {
                        scope.launch { drawer.close() }
                        try { context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(profile.webUrl)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)) }
                        catch (e: Exception) {}
                    }, modifier = Modifier.padding(horizontal = 12.dp))
            }
            Spacer(Modifier.height(8.dp))
            HorizontalDivider()
            Spacer(Modifier.height(8.dp))
            // The drawer close is launched as a coroutine. switchProfile therefore runs right
            // away, without waiting for the close animation.
            NavigationDrawerItem(
                label = { Text("Switch profile") }, selected = false, icon = { Icon(Icons.Filled.SwapHoriz, null) },
                onClick = { scope.launch { drawer.close() }; vm.switchProfile() },
                modifier = Modifier.padding(horizontal = 12.dp))
            // Unlike go, this goes through vm.openChangeEmail, and the item is highlighted while
            // vm.tab is ChangeEmail.
            NavigationDrawerItem(
                label = { Text("Change email") }, selected = vm.tab == Tab.ChangeEmail, icon = { Icon(Icons.Filled.AlternateEmail, null) },
                onClick = { vm.openChangeEmail(); scope.launch { drawer.close() } },
                modifier = Modifier.padding(horizontal = 12.dp))
            NavigationDrawerItem(
                label = { Text("Delete account") }, selected = vm.tab == Tab.DeleteAccount, icon = { Icon(Icons.Filled.DeleteForever, null) },
                onClick = { go(vm, scope, drawer, Tab.DeleteAccount) },
                modifier = Modifier.padding(horizontal = 12.dp))
            // Sign out, like Switch profile, is never shown as selected. It launches the drawer
            // close and then calls vm.signOut.
            NavigationDrawerItem(
                label = { Text("Sign out") }, selected = false, icon = { Icon(Icons.AutoMirrored.Filled.Logout, null) },
                onClick = { scope.launch { drawer.close() }; vm.signOut() },
                modifier = Modifier.padding(horizontal = 12.dp))
        }
}

/** Switch to a destination and close the drawer. */
internal fun go(vm: AppViewModel, scope: CoroutineScope, drawer: DrawerState, tab: Tab) {
    // The tab is set synchronously. DrawerState.close suspends, so it runs on the scope, and go
    // returns before the drawer has finished closing.
    vm.tab = tab
    scope.launch { drawer.close() }
}
