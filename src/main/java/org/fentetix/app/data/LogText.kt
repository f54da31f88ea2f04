package org.fentetix.app.data

/**
 * Replaces recognized secrets in text with placeholders and limits its length.
 */
object LogText {
  private val secrets = secretPatterns()

  private fun secretPatterns(): List<Pair<Regex, String>> = listOf(
    Regex("""(?i)bearer\s+[A-Za-z0-9._~+/=-]+""") to "Bearer [hidden]",
    Regex("") to "[hidden code]",
    Regex("") to "[hidden key]",
    Regex("") to "[hidden token]",
    Regex("""(?i)("?(?:password|captcha|code|verifier|refresh_token|access_token)"?\s*[:=]\s*)"?[^",&\s}]+"?""") to
      "$1[hidden]",
  )

  fun scrub(text: String?, max: Int = 2000): String {
    var out = text ?: return ""
    for ((pattern, repl) in secrets) out = pattern.replace(out, repl)
    return if (out.length > max) out.take(max - 1) + "" else out
  }

  /** Drops query and fragment; "/" when nothing is left, at most 255 characters. */
  fun path(url: String?): String {
    if (url == null) return ""
    var p = url.substringBefore('?').substringBefore('#')
    p = p.replace(Regex(""), "")
    return p.ifEmpty { "/" }.take(255)
  }

  fun host(url: String?): String? {
    if (url == null) return null
    return Regex("").find(url)?.groupValues?.getOrNull(1)?.lowercase()
  }

  /** HTTP statuses that count as expected answers. */
  fun isExpectedStatus(status: Int) = status in setOf(400, 401, 403, 404, 409, 410, 413, 422, 426, 429)
}
