package com.evtalio.reader

import java.net.URI
import java.util.Locale

/**
 * Decides whether a page request is allowed, blocked as unsafe, or blocked
 * because its host is itself (or is a subdomain of) a known ad network.
 */
internal object AnimeAdFilterPolicy {
  val adDomains: Set<String> = setOf(
    "acscdn.com",
    "googlesyndication.com",
    "doubleclick.net",
    "adsterra.com",
    "monetag.com",
  )

  fun decision(url: String, enabled: Boolean): AnimeWebsiteRequestDecision {
    // Unsafe URLs are blocked even when ad filtering is off.
    if (AnimeSourceCatalogPolicy.browserUrl(url) == null) return AnimeWebsiteRequestDecision.BLOCK_UNSAFE
    if (!enabled) return AnimeWebsiteRequestDecision.ALLOW
    // Lowercasing and trimming the trailing dot let "Ads.DoubleClick.net." match.
    val host = URI(url).host.lowercase(Locale.ROOT).trimEnd('.')
    // The dot boundary keeps "notdoubleclick.net" from matching.
    return if (adDomains.any { host == it || host.endsWith(".$it") }) {
      AnimeWebsiteRequestDecision.BLOCK_AD
    } else {
      AnimeWebsiteRequestDecision.ALLOW
    }
  }
}
