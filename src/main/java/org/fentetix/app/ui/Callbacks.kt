package org.fentetix.app.ui

// What the signed-in controllers call back: an ended session sends the user to sign in again,
// and a page opened from a web page is pushed as its own layer.

internal fun chatCallback(vm: AppViewModel): () -> Unit = { vm.sessionEnded() }

internal fun webCallback(vm: AppViewModel): () -> Unit = { vm.sessionEnded() }

internal fun messagesCallback(vm: AppViewModel): () -> Unit = { vm.sessionEnded() }

internal fun questionsCallback(vm: AppViewModel): () -> Unit = { vm.sessionEnded() }

internal fun dobCallback(vm: AppViewModel): () -> Unit = { vm.sessionEnded() }

internal fun pushWebCallback(vm: AppViewModel): () -> Unit = { vm.sessionEnded() }

internal fun webOpenCallback(vm: AppViewModel): (String) -> Unit = { path -> vm.pushWeb(path) }

internal fun pushWebOpenCallback(vm: AppViewModel): (String) -> Unit = { path -> vm.pushWeb(path) }
