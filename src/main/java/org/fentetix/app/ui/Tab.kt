/*
 * Names five tabs as an enum; declaration order fixes each ordinal.
 */
package org.fentetix.app.ui

enum class Tab { Chat, Web, Messages, DeleteAccount, ChangeEmail }
