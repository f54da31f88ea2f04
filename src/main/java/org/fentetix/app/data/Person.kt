package org.fentetix.app.data

/** A person as a message names it: sender, recipient or the person it is about. */
data class Person(val id: String, val name: String)
