package com.evtalio.reader

import java.net.URI
import java.util.Locale

/**
 * The built-in website list (Sources → View All). Native entries are the sites the source
 * package reads itself; OFFICIAL_READER entries are website shortcuts only.
 */
object SourceCatalog {
    private const val WEBSITE_ONLY = "This source uses its website or official reader. Native extraction and downloads are disabled."

    val entries: List<SourceSite> = listOf(
        SourceSite("asura", "Asura Scans", "https://asurascans.com/", "asurascans.com", "A", 0xFF7C4DFFL,
            setOf("asurascans.com", "asuracomic.net"), SourceMode.NATIVE, "Native reading and downloads for accessible chapters."),
        SourceSite("manhuaplus", "ManhuaPlus", "https://manhuaplus.com/", "manhuaplus.com", "M", 0xFFE65100L,
            setOf("manhuaplus.com", "manhuaplus.top"), SourceMode.NATIVE, "Native reading and downloads for accessible chapters."),
        SourceSite("mangahub", "MangaHub", "https://mangahub.io/", "mangahub.io", "H", 0xFF1565C0L,
            setOf("mangahub.io"), SourceMode.NATIVE, "Reads chapters that MangaHub's normal reader delivers; its website reader stays available."),
        SourceSite("mangafire", "MangaFire", "https://mangafire.to/", "mangafire.to", "F", 0xFFD84315L,
            setOf("mangafire.to"), SourceMode.NATIVE, "Reads accessible chapters through MangaFire's normal reader in a hidden browser."),
        SourceSite("atsu", "Atsumaru", "https://atsu.moe/", "atsu.moe", "T", 0xFF00897BL,
            setOf("atsu.moe"), SourceMode.NATIVE, "Reads the site's public chapter data."),
        SourceSite("asmotoon", "Asmotoon", "https://asmotoon.com/", "asmotoon.com", "S", 0xFF6D4C41L,
            setOf("asmotoon.com"), SourceMode.NATIVE, "Reads the site's public chapter list."),
        SourceSite("mangasushi", "Mangasushi", "https://mangasushi.org/", "mangasushi.org", "M", 0xFFC62828L,
            setOf("mangasushi.org"), SourceMode.NATIVE, "Reads the site's chapter list and pages."),
        SourceSite("gdscans", "GD Scans", "https://gdscans.com/", "gdscans.com", "G", 0xFF2E7D32L,
            setOf("gdscans.com"), SourceMode.NATIVE, "Reads the site's chapter list and pages."),
        SourceSite("flame", "Flame Comics", "https://flamecomics.xyz/", "flamecomics.xyz", "F", 0xFFFF6F00L,
            setOf("flamecomics.xyz", "flamecomics.com"), SourceMode.EXPERIMENTAL, "Chapter pages are read from the website; the chapter list may need a refresh."),
        SourceSite("vortex", "Vortex Scans", "https://vortexscans.org/", "vortexscans.org", "V", 0xFF4527A0L,
            setOf("vortexscans.org"), SourceMode.EXPERIMENTAL, "Chapter pages are read from the website; the chapter list may need a refresh."),
        SourceSite("madarascans", "Madara Scans", "https://madarascans.net/", "madarascans.net", "D", 0xFF37474FL,
            setOf("madarascans.net", "madarascans.com"), SourceMode.EXPERIMENTAL, "Chapter pages are read from the website."),
        SourceSite("mangack", "MangaCK", "https://mangack.com/", "mangack.com", "C", 0xFF00838FL,
            setOf("mangack.com"), SourceMode.EXPERIMENTAL, "Chapter pages are read from the website."),
        SourceSite("genztoons", "Genz Toons", "https://genztoons.org/", "genztoons.org", "Z", 0xFFAD1457L,
            setOf("genztoons.org"), SourceMode.EXPERIMENTAL, "Chapter pages are read from the website."),
        SourceSite("webtoon", "WEBTOON", "https://www.webtoons.com/", "webtoons.com", "W", 0xFF00C853L,
            setOf("webtoons.com"), SourceMode.OFFICIAL_READER, WEBSITE_ONLY),
        SourceSite("tapas", "Tapas", "https://tapas.io/", "tapas.io", "T", 0xFFFFD600L,
            setOf("tapas.io"), SourceMode.OFFICIAL_READER, WEBSITE_ONLY),
        SourceSite("mangaplus", "MANGA Plus", "https://mangaplus.shueisha.co.jp/", "mangaplus", "P", 0xFFD50000L,
            setOf("mangaplus.shueisha.co.jp"), SourceMode.OFFICIAL_READER, WEBSITE_ONLY),
        SourceSite("weebcentral", "Weeb Central", "https://weebcentral.com/", "weebcentral.com", "W", 0xFF283593L,
            setOf("weebcentral.com"), SourceMode.OFFICIAL_READER, WEBSITE_ONLY),
        SourceSite("mangafreak", "MangaFreak", "https://ww2.mangafreak.me/", "mangafreak", "K", 0xFF424242L,
            setOf("mangafreak.me", "mangafreak.net"), SourceMode.OFFICIAL_READER, WEBSITE_ONLY),
        SourceSite("mangageko", "MangaGeko", "https://www.mgeko.cc/", "mgeko.cc", "G", 0xFF558B2FL,
            setOf("mgeko.cc", "mgeko.com", "mangageko.com"), SourceMode.OFFICIAL_READER, WEBSITE_ONLY),
    )

    /** The entry whose host, or a subdomain of it, serves [url]; null for other sites. */
    fun forUrl(url: String): SourceSite? {
        val host = runCatching { URI(url.trim()).host }.getOrNull()?.lowercase(Locale.ROOT)?.removePrefix("www.") ?: return null
        return entries.firstOrNull { site -> site.hosts.any { host == it || host.endsWith(".$it") } }
    }

    /** Only website-only entries refuse native reading; sites outside the catalog are read generically. */
    fun nativeAllowed(url: String): Boolean = forUrl(url)?.nativeAllowed ?: true
}
