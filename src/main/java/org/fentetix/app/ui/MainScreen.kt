package org.fentetix.app.ui

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.DrawerValue
import androidx.compose.material3.ModalDrawerSheet
import androidx.compose.material3.ModalNavigationDrawer
import androidx.compose.material3.rememberDrawerState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import kotlinx.coroutines.launch

/**
 * The signed-in shell (chat is home): a drawer of destinations around the
 * active tab's screen, plus the DOB or questions dialog.
 */
@Composable
fun KoApp(vm: AppViewModel) {
  // Every screen but Main is left to the profile flow.
  if (vm.screen != Screen.Main) {
    ProfileFlow(vm)
    return
  }
  // Until all four controllers exist, nothing is drawn here.
  val chat = vm.chat ?: return
  val web = vm.web ?: return
  val profile = vm.current ?: return
  val messages = vm.messages ?: return

  val drawer = rememberDrawerState(DrawerValue.Closed)
  val scope = rememberCoroutineScope()
  val context = LocalContext.current
  // Switch to a destination and close the drawer.
  fun go(tab: Tab) { vm.tab = tab; scope.launch { drawer.close() } }
  val openMenu: () -> Unit = { scope.launch { drawer.open() } }
  // Registered first, so the later handlers would win. Each of them is disabled while the drawer
  // is open, which leaves this one to close it.
  BackHandler(enabled = drawer.isOpen) { scope.launch { drawer.close() } }

  // Refresh the messages once when the drawer opens.
  LaunchedEffect(drawer.isOpen) { if (drawer.isOpen) messages.refreshNow() }

  // Back from a top-level destination returns to chat (only when the drawer is
  // closed, so system back still dismisses an open drawer), but not while a
  // deletion or e-mail change is in progress.
  BackHandler(enabled = !drawer.isOpen && (vm.tab == Tab.Messages || vm.tab == Tab.DeleteAccount) && !vm.deleting) {
    vm.tab = Tab.Chat
  }
  BackHandler(enabled = !drawer.isOpen && vm.tab == Tab.ChangeEmail && !vm.emailBusy) { vm.tab = Tab.Chat }

  // On a web page, back pops the top stack layer if there is one (the later
  // handler wins); otherwise it goes back in the page, and when the page can't
  // go back it returns to the tab the page was opened from.
  BackHandler(enabled = !drawer.isOpen && vm.tab == Tab.Web) {
    if (!web.back()) vm.tab = web.returnTo
  }
  BackHandler(enabled = !drawer.isOpen && vm.tab == Tab.Web && vm.webStack.isNotEmpty()) { vm.popWeb() }

  // Swipes never work in live voice mode. On the web tab a swipe can only close an open drawer,
  // never open one.
  val gesturesOn = chat.voiceMode != "live" && (vm.tab != Tab.Web || drawer.isOpen)

  ModalNavigationDrawer(
    drawerState = drawer,
    gesturesEnabled = gesturesOn,
    drawerContent = {
      ModalDrawerSheet {
        with(ModalDrawerContent(vm, scope, drawer, web, profile, context, messages)) { invoke() }
      }
    },
  ) {
    when (vm.tab) {
      Tab.Chat -> {
        ChatScreen(
          controller = chat,
          webPageUrl = profile.webUrl,
          onOpenMenu = openMenu,
          onOpenEntity = { ref -> vm.openEntity(ref) },
          extraContent = { ChatBell(messages, vm).Content() },
          onSignInAgain = { vm.signInAgain() },
        )
      }
      // A target kind of "claim" opens Claims and "reviews" opens Reviews. Any other kind,
      // including an unknown one, opens the entity page.
      Tab.Messages -> MessagesScreen(
        controller = messages,
        onBack = { vm.tab = Tab.Chat },
        onOpenEntity = { path -> vm.openEntity(path) },
        onOpenTarget = { t ->
          vm.openWeb(
            when (t.kind) {
              "claim" -> WebPage.Claims
              "reviews" -> WebPage.Reviews
              else -> WebPage.Entity
            },
            t.path,
          )
        },
      )
      Tab.Web -> Box(Modifier.fillMaxSize(), contentAlignment = Alignment.TopStart) {
        // The base page always stays loaded under the stack.
        WebScreen(web = web, openMenu = openMenu, bell = { WebPageBell(messages, vm).Content() })
        // Each stack level is its own layer over the page, drawn in order so the
        // last one is on top.
        for (c in vm.webStack) {
          // Back on a layer with no history pops only that layer, never the base page.
          WebScreen(
            web = c,
            openMenu = openMenu,
            bell = { WebStackBell(messages, vm).Content() },
            onBack = { vm.popWeb() })
        }
      }
      Tab.ChangeEmail -> ChangeEmailScreen(vm) { vm.tab = Tab.Chat }
      Tab.DeleteAccount -> DeleteAccountScreen(
        serverName = profile.name,
        busy = vm.deleting,
        onBack = { vm.tab = Tab.Chat },
        onDelete = { reason, note, confirm, onError -> vm.deleteAccount(reason, note, confirm, onError) },
      )
    }
  }

  // One dialog at a time: the DOB dialog while it is open, else the questions
  // dialog (if any).
  val dob = vm.dob
  // The questions dialog shows only when there is no DOB dialog or it is closed.
  when {
    (dob != null) && dob.open -> DobDialog(dob)
    else -> { val q = vm.questions; if (q != null) QuestionsDialog(q) }
  }
}
