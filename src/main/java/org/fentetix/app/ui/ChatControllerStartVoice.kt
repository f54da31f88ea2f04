package org.fentetix.app.ui

/** Fetches a fresh token from the session for starting voice. */
private suspend fun ChatController.startVoiceToken(): String = session.freshToken()
