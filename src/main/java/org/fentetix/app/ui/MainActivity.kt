package org.fentetix.app.ui

import android.content.Intent
import android.os.Bundle
import android.view.WindowManager
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.viewModels
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.LaunchedEffect
import org.fentetix.app.data.AppLog

/**
 * The start: shows the app, hands opened links to the view model, re-checks the server on
 * resume and keeps screenshots out while the profile asks for a secure screen.
 */
class MainActivity : ComponentActivity() {
    private val vm: AppViewModel by viewModels()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        AppLog.init(applicationContext)
        // A recreated activity already handed its link on.
        if (savedInstanceState == null) handle(intent)
        setContent {
            val secure = vm.current?.secureScreen == true
            LaunchedEffect(secure) {
                if (secure) window.addFlags(WindowManager.LayoutParams.FLAG_SECURE)
                else window.clearFlags(WindowManager.LayoutParams.FLAG_SECURE)
            }
            MaterialTheme { KoApp(vm) }
        }
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        handle(intent)
    }

    override fun onResume() {
        super.onResume()
        vm.recheck()
    }

    override fun onStop() {
        super.onStop()
        vm.backgrounded()
    }

    /** A returned Google sign-in link finishes that sign-in; any other link adds a server. */
    private fun handle(intent: Intent?) {
        val link = intent?.dataString ?: return
        if (link.startsWith("koapp://signin", ignoreCase = true)) vm.finishGoogle(link) else vm.addFrom(link)
    }
}
