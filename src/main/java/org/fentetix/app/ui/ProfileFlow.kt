package org.fentetix.app.ui

import androidx.compose.runtime.Composable

@Composable
fun ProfileFlow(vm: AppViewModel) {
}
