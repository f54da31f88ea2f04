package org.fentetix.app.data

import java.net.URI
import java.net.URLDecoder
import kotlinx.serialization.json.JsonObject

/**
 * Parses and checks the addresses that lead the app to a server's manifest.
 * Only plain http(s) addresses of the manifest endpoint are accepted.
 */
object Links {

  data class Parsed(val url: String? = null, val pair: String? = null, val error: String? = null)

  data class Check(
    val problems: List<String>,
    val warnings: List<String>,
    val needsUpdate: Boolean = false,
    val updateUrl: String? = null,
  )

  private val pairPattern = Regex("")

  /**
   * Accepts an http(s) manifest link or a koapp: link carrying "manifest" and
   * "pair" parameters, returning the manifest URL and the pair code when present.
   */
  fun parse(text: String?): Parsed {
    val raw = text.orEmpty().trim()
    val notOurs = "This is not a Knowledge Objects connection code."
    var url = raw
    var pair: String? = null

    if (raw.startsWith("koapp:", true)) {
      // Parameters are read by hand from the part after '?'; a later key wins.
      val query = raw.substringAfter('?', missingDelimiterValue = "")
      val params = query.split(*charArrayOf())
        .filter { it.contains('=') }
        .associate { part ->
          val keyValue = part.split(*charArrayOf(), limit = 2)
          keyValue[0] to URLDecoder.decode(keyValue.getOrNull(1).orEmpty(), "UTF-8")
        }
      url = params["manifest"].orEmpty()
      pair = params["pair"]?.takeIf { pairPattern.matches(it) }
    }

    val uri = try { URI(url) } catch (e: Exception) { null }
    if (uri == null || uri.scheme == null || uri.host == null) return Parsed(error = notOurs)
    if (uri.scheme.lowercase() !in setOf("http", "https")) return Parsed(error = notOurs)
    if (!Regex("/app/manifest/?$").containsMatchIn(uri.path.orEmpty())) {
      return Parsed(error = "The address must end with /app/manifest. Copy it from My profile → Android app on the web site.")
    }
    return Parsed(url = url, pair = pair)
  }

  /**
   * Turn whatever the user typed/scanned into the manifest address: koapp:
   * links and manifest links stay as they are, a site address gets the
   * standard manifest path appended. Returns null when we can't make a
   * sensible address out of it.
   */
  fun addressToManifest(text: String?): String? {
    val raw = text.orEmpty().trim()
    if (raw.isEmpty()) return null
    val lowerRaw = raw.lowercase()

    // koapp: links are returned unchanged.
    if (lowerRaw.startsWith("koapp:")) return raw

    // Exact manifest path: use it as-is.
    if (raw.contains(Regex("/app/manifest/?$"))) return raw

    // A bare host (or scheme-less host): default to https and append the path.
    val scheme = if (lowerRaw.startsWith("http://")) "http" else "https"
    val host = raw.replace(Regex(""), "")
      .substringBefore('/').substringBefore('?').substringBefore('#')
      .trim().lowercase()
    // Besides matching the pattern, the host needs a dot or a port, or must start with localhost.
    val looksLikeHost =
      host.matches(Regex("")) &&
        (host.contains('.') ||
          host.startsWith("localhost") ||
          host.contains(':'))
    if (!looksLikeHost) return null
    return "$scheme://$host/api/app/manifest"
  }

  fun host(url: String?): String? = try {
    val u = URI(url.orEmpty())
    val h = u.host ?: return null
    if (u.port >= 0) "$h:${u.port}" else h
  } catch (e: Exception) {
    null
  }

  /**
   * The web origin (scheme://host[:port]) of any http(s) URL, with the
   * default port of the scheme dropped. Null for anything else or for
   * malformed addresses.
   */
  fun origin(url: String?): String? = try {
    val u = URI(url.orEmpty())
    val scheme = u.scheme?.lowercase()
    val host = u.host?.lowercase()
    if (scheme !in setOf("http", "https") || host.isNullOrEmpty()) {
      null
    } else {
      val port = u.port
      val keepPort = port >= 0 && !(scheme == "http" && port == 80) && !(scheme == "https" && port == 443)
      "$scheme://$host" + if (keepPort) ":$port" else ""
    }
  } catch (e: Exception) {
    null
  }

  /**
   * The given policy link when it is on the web site's origin (or the site
   * has no usable origin); otherwise the web address followed by [path].
   * Null when neither gives a usable address.
   */
  fun policyUrl(given: String?, webUrl: String?, path: String): String? {
    val web = webUrl.orEmpty().trim().trimEnd(*charArrayOf())
    val webOrigin = origin(web)
    val explicit = given.orEmpty().trim()
    if (explicit.isNotEmpty() && origin(explicit) != null &&
        (webOrigin == null || origin(explicit) == webOrigin)
    ) return explicit
    return if (webOrigin != null) web + path else null
  }

  // The API versions this app speaks.
  const val API_MIN = 1
  const val API_MAX = 1

  /**
   * Lists the problems and warnings that decide whether the app can use the
   * server behind this manifest, and whether an app update is needed.
   */
  fun checkManifest(m: JsonObject?, manifestUrl: String, debug: Boolean, appVersion: String): Check {
    val problems = LinkedHashSet<String>()
    val warnings = LinkedHashSet<String>()

    if (m == null || m.s("product") != "knowledge-objects") {
      problems.add("This address is not a Knowledge Objects server.")
      return Check(problems.toList(), warnings.toList())
    }

    val apiUrl = m.s("api_url")
    val wsUrl = m.s("ws_url")
    val deployment = m.s("deployment_id")

    if (deployment.isNullOrEmpty() || apiUrl.isNullOrEmpty() || wsUrl.isNullOrEmpty()) {
      problems.add("The server did not send its addresses.")
    }

    // The api and ws addresses must be on the same host as the manifest.
    val originHost = host(manifestUrl)
    if (host(apiUrl) != originHost || host(wsUrl) != originHost) {
      problems.add(
        "The server points the app to a different address (${host(apiUrl) ?: "?"}). " +
          "For safety the app only signs in on $originHost."
      )
    }

    // Plain http (or ws for the socket) is only a warning in debug builds, otherwise a problem.
    listOf(manifestUrl, apiUrl.orEmpty(), wsUrl.orEmpty()).forEach { u ->
      if (u.startsWith("http:", ignoreCase = true) || u.startsWith("ws:", ignoreCase = true)) {
        if (debug) warnings.add("Test build: this server does not use HTTPS, so passwords travel unencrypted.")
        else problems.add("This server does not use HTTPS. The app only connects to HTTPS servers.")
      }
    }

    val apiVersion = m["api_version"].int_()
    if (apiVersion == null || apiVersion < API_MIN) {
      problems.add("This server is too old for this app (API $apiVersion). Ask its administrator to update it.")
    } else if (apiVersion > API_MAX) {
      problems.add("This server needs a newer app. Update Knowledge Objects.")
    }

    val minApp = m.s("min_app_version")
    if (!minApp.isNullOrEmpty() && compareVersions(appVersion, minApp) < 0) {
      problems.add("This server needs app version $minApp or newer (you have $appVersion). Update the app.")
    }

    // Updating the app helps when the server needs a newer app or API;
    // a too-old server is not fixed by that.
    val needsUpdate = if (apiVersion == null || apiVersion <= API_MAX) {
      !minApp.isNullOrEmpty() && compareVersions(appVersion, minApp) < 0
    } else {
      true
    }

    return Check(
      problems = problems.toList(),
      warnings = warnings.toList(),
      needsUpdate = needsUpdate,
      updateUrl = if (needsUpdate) m.s("app_download_url") else null,
    )
  }

  /** Compare versions: negative if a<b, zero if equal, positive if a>b. */
  fun compareVersions(a: String, b: String): Int {
    val pa = a.split('.').map { it.toIntOrNull() ?: 0 }
    val pb = b.split(*charArrayOf()).map { it.toIntOrNull() ?: 0 }
    for (i in 0 until 3) {
      val d = pa.getOrElse(i) { 0 } - pb.getOrElse(i) { 0 }
      if (d != 0) return if (d > 0) 1 else -1
    }
    return 0
  }
}
