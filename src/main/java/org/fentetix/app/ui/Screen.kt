package org.fentetix.app.ui

/** The main screens. */
enum class Screen { Loading, Welcome, Profiles, Address, Confirm, SignIn, Register, Main }
