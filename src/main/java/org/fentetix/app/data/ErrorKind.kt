/*
 * Categories that Errors.kind assigns to failed requests.
 */
package org.fentetix.app.data

enum class ErrorKind { DELIVERY, SOFT, SIGNED_OUT, UPDATE }
