package org.fentetix.app.data

/** Where an alert lives: its kind, path and label. */
data class AlertTarget(val kind: String, val path: String, val label: String)
