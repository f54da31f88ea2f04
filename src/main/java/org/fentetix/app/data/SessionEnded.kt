package org.fentetix.app.data

/** The account's refresh grant is gone: the user has to sign in again. */
class SessionEnded : Exception("Your session has ended. Sign in again.")
