/*
 * Validates an account-bound anime source directory received as JSON, and screens web addresses
 * against fixed allowlists. parse checks payload size, schema markers and ownership, then checks
 * each source entry. Each entry's id and URL must match reviewedUrls exactly, and its evidence
 * links must pass evidenceUrl, which builds on browserUrl's HTTPS and public-host checks. A
 * failing check throws instead of skipping the entry, so a directory is either accepted whole or
 * rejected.
 */
package com.evtalio.reader

import java.net.URI
import org.json.JSONObject

object AnimeSourceCatalogPolicy {
    /**
     * UTF-8 byte limit, 96 × 1024 = 98,304 bytes, enforced by both parse overloads.
     */
    const val MAX_PAYLOAD_BYTES = 96 * 1024

    /**
     * Insertion-ordered map from source id to the only accepted URL; sourceUrl compares the
     * strings exactly, so a trailing slash or a case difference counts as a changed address.
     */
    val reviewedUrls = linkedMapOf(
        "reanime" to "https://reanime.to/home",
        "anikoto" to "https://anikototv.to/home",
        "animepahe" to "https://animepahe.pw/",
        "miruro" to "https://www.miruro.cx/",
        "gotaku" to "https://gotaku.to/",
        "anipm" to "",
        "senshi" to "https://senshi.to/",
        "kickassanime" to "",
        "animeheaven" to "https://animeheaven.me/",
        "anisnatch" to "https://anisnatch.to/home",
        "animeparadise" to "https://www.animeparadise.moe/",
        "anizone" to "https://anizone.to/",
        "anistream" to "https://anistream.one/",
        "kurono" to "https://kurono.nl/",
    )
    /**
     * Hosts allowed in evidence links: each host parsed from reviewedUrls, plus extra names;
     * mapNotNull drops values whose URI yields no host.
     */
    private val evidenceHosts = reviewedUrls.values.mapNotNull { URI(it).host }.toSet() +
        setOf("everythingmoe.com", "", "anikoto.site")
    /**
     * Matches percent-encoded C0 controls %00–%1F and DEL %7F in either letter case, such as %0a
     * or %7F.
     */
    private val encodedControls = Regex("%(?:[01][0-9a-f]|7f)", RegexOption.IGNORE_CASE)
    private val privateHostSuffixes = setOf(
        "localhost", "local", "localdomain", "internal", "",
        "home", "home.arpa",
    )

    fun sourceUrl(id: String, value: String): String? =
        if (reviewedUrls[id] == value) value else null

    /**
     * Returns the input unchanged only for an HTTPS URL to a public hostname on the default port,
     * with no user info and no percent sign in the authority. Raw controls and backslashes,
     * literal or encoded, are rejected before URI parsing, and parse exceptions become null
     * through runCatching.
     */
    fun browserUrl(value: String): String? {
        if (value.length !in 1..4096 || value.any { it.isISOControl() || it == '\\' } ||
            encodedControls.containsMatchIn(value)
        ) return null
        return runCatching {
            val uri = URI(value)
            // Port -1 means none was given, so an explicit port 8443 fails while 443 or no port
            // passes.
            if (uri.scheme?.lowercase() != "https" || uri.host.isNullOrBlank() ||
                !publicHostname(uri.host) || '%' in uri.rawAuthority ||
                uri.rawUserInfo != null || uri.port !in setOf(-1, 443)
            ) null else value
        }.getOrNull()
    }

    // Rejects IP literals, single-label names and private/local suffixes.
    private fun publicHostname(raw: String): Boolean {
        // Trailing dots are stripped so a fully qualified name compares the same as its bare form.
        val host = raw.lowercase().trimEnd('.')
        // Needs a dot and no colon, which excludes single labels and IPv6. Each label must be 1–63
        // letters, digits or hyphens, not starting or ending with a hyphen. At least one label
        // must be non-numeric, which rejects dotted IPv4 forms.
        return host.length in 3..253 && ':' !in host && '.' in host &&
            privateHostSuffixes.none { host == it || host.endsWith(".$it") } &&
            host.split('.').all { Regex("[a-z0-9](?:[a-z0-9-]{0,61}[a-z0-9])?").matches(it) } &&
            host.split('.').any { !Regex("[0-9]+").matches(it) }
    }

    /**
     * Narrows browserUrl: the host must be in evidenceHosts, and there must be no query, no
     * fragment and no dot segments in the decoded path.
     */
    fun evidenceUrl(value: String): String? {
        val safe = browserUrl(value) ?: return null
        val uri = URI(safe)
        if (uri.host !in evidenceHosts || uri.rawQuery != null || uri.rawFragment != null ||
            uri.path.split('/').any { it == "." || it == ".." }
        ) return null
        return safe
    }

    fun parse(raw: String, owner: String): AnimeSourceCatalog {
        // Size is checked before JSON parsing, so oversized text is rejected without building a
        // JSONObject.
        require(raw.toByteArray().size <= MAX_PAYLOAD_BYTES) { "The anime source response is too large." }
        return parse(JSONObject(raw), owner)
    }

    fun parse(json: JSONObject, owner: String): AnimeSourceCatalog {
        // Checked again on the serialized form because this overload can be called with an
        // already-built object.
        require(json.toString().toByteArray().size <= MAX_PAYLOAD_BYTES) { "The anime source response is too large." }
        // opt(...) == true demands a JSON boolean, so the string "true" fails.
        require(json.optInt("schemaVersion") == 1 &&
            json.optString("scope") == "anime_source_directory" &&
            json.opt("streamingOnly") == true
        ) { "This is not an anime website directory." }
        // A blank owner or the literal "device" is never accepted, whatever the payload says.
        require(owner.isNotBlank() && owner != "device" &&
            json.optString("ownerId") == owner
        ) { "The anime directory belongs to another account." }
        val items = json.optJSONArray("sources") ?: error("The anime directory has no source list.")
        // Ids must be unique and taken from reviewedUrls, so a list longer than its 14 entries
        // must hold a repeat or an unknown id.
        require(items.length() <= reviewedUrls.size) { "The anime directory contains unreviewed websites." }
        val seen = mutableSetOf<String>()
        val entries = (0 until items.length()).map { index ->
            val item = items.getJSONObject(index)
            val id = item.optString("id")
            // seen.add returns false on a repeat, so a second entry with the same id fails here.
            require(id in reviewedUrls && seen.add(id)) {
                "The anime directory contains an unreviewed or duplicate source."
            }
            val source = sourceUrl(id, item.optString("url")) ?: error(
                "The anime website address changed. Refresh the directory.",
            )
            require(item.optString("host") == URI(source).host &&
                item.optString("kind") == "unofficial" &&
                item.optString("freeStatus") == "provider_claim"
            ) { "The anime source identity is invalid." }
            require(item.optString("adStatus") in setOf("detected", "reported", "unverified") &&
                item.optString("mode").let {
                    // && binds tighter than ||, so the id condition applies only to native_player,
                    // which needs animeheaven or a key in AdditionalAnimePolicy.providers.
                    it in setOf("website_only", "needs_browser_check") ||
                        it == "native_player" &&
                        (id == "animeheaven" || AdditionalAnimePolicy.providers.containsKey(id))
                }
            ) { "The anime source status is invalid." }
            val checkedAt = item.opt("checkedAt")
            // Requires a positive whole number: 1.5 fails because 1.0 ≠ 1.5, and 0 or negative
            // values fail.
            require(checkedAt is Number && checkedAt.toDouble() == checkedAt.toLong().toDouble() &&
                checkedAt.toLong() > 0L
            ) { "The anime source check time is invalid." }
            val evidence = item.optJSONArray("evidenceUrls") ?: error("The anime source evidence is missing.")
            // Each source carries one to six evidence links.
            require(evidence.length() in 1..6)
            val evidenceUrls = (0 until evidence.length()).map { position ->
                evidence.getString(position).also {
                    // Each link must pass evidenceUrl, but the string as received is what gets
                    // stored.
                    require(evidenceUrl(it) != null) { "The anime source evidence address is invalid." }
                }
            }
            // A present but non-integral or out-of-range rank, such as 2.5 or 501, becomes null
            // here, and the next check then rejects the entry.
            val rank = when {
                item.isNull("rank") -> null
                item.opt("rank") is Number -> {
                    val parsedRank = item.opt("rank") as Number
                    parsedRank.toInt().takeIf {
                        it in 1..500 && parsedRank.toDouble() == parsedRank.toInt().toDouble()
                    }
                }
                else -> null
            }
            require(!item.isNull("rank") && rank != null || item.isNull("rank")) { "Failed requirement." }
            require(item.optString("rankProvider") == "EverythingMoe") { "Failed requirement." }
            AnimeSource(
                id = id,
                name = item.text("name", 80),
                url = source,
                host = URI(source).host,
                language = item.text("language", 40),
                adStatus = item.optString("adStatus"),
                mode = item.optString("mode"),
                message = item.text("message", 1000),
                checkedAt = checkedAt.toLong(),
                evidenceUrls = evidenceUrls,
                rank = rank,
            )
        }
        return AnimeSourceCatalog(owner, entries)
    }

    /**
     * Reads a required string of at most max characters, checked before cleanup. Control and
     * format characters become spaces, whitespace runs collapse and the ends are trimmed. A
     * non-string, an overlong value, or one that is blank after cleanup throws.
     */
    private fun JSONObject.text(key: String, max: Int): String {
        val raw = opt(key)
        require(raw is String && raw.length <= max) { "The anime source details are invalid." }
        return raw.replace(Regex("[\\p{Cc}\\p{Cf}]"), " ").replace(Regex("\\s+"), " ").trim()
            .ifBlank { throw IllegalArgumentException("The anime source details are incomplete.") }
    }
}
