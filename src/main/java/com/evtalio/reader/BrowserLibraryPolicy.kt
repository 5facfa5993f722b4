/*
 * Decides whether two URLs name the same library title and folds fetched title data into a library
 * entry. identity reduces a URL to its source, non-default port and normalized title path;
 * sameTitle compares those, find uses sameTitle to pick an entry, and merge updates or creates it.
 */
package com.evtalio.reader

import com.evtalio.reader.source.SourceRoutePolicy
import java.net.URI
import java.util.Locale
import org.jsoup.Jsoup

object BrowserLibraryPolicy {
  fun sameTitle(first: String, second: String): Boolean {
    val firstIdentity = identity(first)
    val secondIdentity = identity(second)
    return if (firstIdentity == null || secondIdentity == null) {
      // Without a parsed remote identity, only identical personal EvtaLio IDs match.
      first == second && first.startsWith("evtalio-personal:")
    } else {
      firstIdentity == secondIdentity
    }
  }

  /**
   * An entry that matches both id and URL wins over an earlier entry that matches only by URL.
   */
  fun find(entries: List<LibraryEntry>, title: MangaTitle): LibraryEntry? =
    entries.firstOrNull { it.manga.id == title.id && sameTitle(it.manga.url, title.url) }
      ?: entries.firstOrNull { sameTitle(it.manga.url, title.url) }

  /**
   * With no current entry, a fresh one is built from incoming, and both chapter lists are merged
   * as a complete catalog.
   */
  fun merge(current: LibraryEntry?, incoming: MangaTitle, now: Long): LibraryEntry {
    val base = current ?: LibraryEntry(incoming)
    val catalog = ReleaseAlertPolicy.catalog(
      current = base.manga.chapters,
      observed = incoming.chapters,
      complete = true,
    )
    val acquired = LibraryReleasePolicy.withCatalog(base, catalog, now)
    val currentTitle = acquired.manga
    // The title always takes the incoming value, while a blank cover or null status keeps the
    // stored one.
    return acquired.copy(
      manga = currentTitle.copy(
        title = incoming.title,
        coverUrl = incoming.coverUrl.ifBlank { base.manga.coverUrl },
        seriesStatus = incoming.seriesStatus ?: base.manga.seriesStatus,
      ),
      updatedAt = now,
    )
  }

  /**
   * A parse exception thrown inside yields null, the same as a rejected URL.
   */
  private fun identity(raw: String): Identity? = runCatching {
    val uri = URI(raw)
    val scheme = uri.scheme?.lowercase(Locale.ROOT)
    if ((scheme != "https" && scheme != "http") || uri.userInfo != null || uri.host.isNullOrBlank()) return null
    val host = uri.host.lowercase(Locale.ROOT).removePrefix("www.")
    val source = SourceCatalog.forUrl(raw)?.id ?: "host:$host"
    val port = uri.port.takeIf { it != -1 && !(scheme == "https" && it == 443) && !(scheme == "http" && it == 80) } ?: 0
    val strictUri = URI(scheme, null, host, uri.port, uri.normalize().path, null, null)
    // Routing runs against an empty document, so only the URL itself shapes the title URL.
    val route = SourceRoutePolicy.resolve(strictUri, Jsoup.parse(""))
    val normalizedUrl = route.titleUrl.ifBlank { strictUri.toString() }
    val normalizedPath = URI(normalizedUrl).path.trimEnd('/')
    if (normalizedPath.isEmpty()) return null
    // Slugs differing only in the suffix, such as solo-1a2b3c4d and solo-00ff00ff, both become
    // hashed:solo.
    val titlePath = if (source == "asura") {
      val slug = Regex("^/comics/([A-Za-z0-9_-]+)$").matchEntire(normalizedPath)?.groupValues?.get(1)
        ?: return null
      // A trailing eight-hex-digit suffix is dropped so suffixed and bare slugs compare equal.
      Regex("^(.+)-[0-9a-f]{8}$").matchEntire(slug)
        ?.let { "hashed:${it.groupValues[1]}" }
        ?: "slug:$slug"
    } else normalizedPath
    Identity(source = source, port = port, title = titlePath)
  }.getOrNull()

  private data class Identity(val source: String, val port: Int, val title: String)
}
