/*
 * Converts library entries and removed entries to a versioned JSON metadata backup and parses such
 * backups back, applying size, nesting, count and content limits in both directions. encode
 * normalizes each entry, builds the root object, then runs the text pre-scan and the tree check on
 * its own output. decode checks byte size and runs the pre-scan before parsing, then verifies the
 * header and counts, walks the tree, normalizes each entry and rejects duplicate or conflicting
 * title ids. normalize is the shared step that vets URLs, rebuilds chapter ids and remaps resume
 * position, chapter states and bookmarks onto them. merge joins an imported entry with an existing
 * one for the same title.
 */
package com.evtalio.reader

import java.net.URI
import java.net.URLDecoder
import org.json.JSONArray
import org.json.JSONObject
import org.json.JSONTokener

object LibraryBackupCodec {
    const val MAX_BYTES = 32 * 1024 * 1024
    const val MAX_ENTRIES = 5_000
    /**
     * Matches anywhere in a key, ignoring case, so "sessionId" or "apiKey" match; api.?key also
     * allows one separator, as in "api_key".
     */
    private val sensitive = Regex("(?i)(token|password|passwd|secret|authorization|cookie|credential|api.?key|signature|session)")
    /**
     * Used with matches, so the whole string must be exactly 64 lowercase hex characters; ids of
     * that shape are kept when the id map has no entry for them.
     */
    private val hash = Regex("[0-9a-f]{64}")
    /**
     * URLs with these schemes skip the HTTPS and query-key checks and are returned as given.
     */
    private val opaqueSchemes = setOf("evtalio-local", "evtalio-personal", "local", "personal")

    fun encode(entries: List<LibraryEntry>, removed: List<RemovedLibraryEntry> = emptyList(), exportedAt: Long = System.currentTimeMillis()): String {
        // Active and removed titles share one limit, so 4,000 plus 1,001 fails.
        require(entries.size + removed.size <= MAX_ENTRIES) { "A backup may contain at most 5,000 titles." }
        // Each entry goes through normalize before it is written, so an entry that would fail on
        // import makes the export throw instead.
        val root = JSONObject()
            .put("format", "EvtaLio library backup").put("version", 1).put("exportedAt", exportedAt)
            .put("containsChapterFiles", false).put("reconnectPersonalServers", true)
            .put("reimportLocalArchives", true).put("entries", JSONArray(entries.map { normalize(it.toJson()).toJson() }))
            .put("removed", JSONArray(removed.map { JSONObject().put("entry", normalize(it.entry.toJson()).toJson()).put("removedAt", it.removedAt) }))
        val json = root.toString(2)
        require(json.toByteArray().size <= MAX_BYTES) { "The metadata backup exceeds 32 MiB." }
        // Running decode's pre-scan and tree check here means a backup that encode returns passes
        // those checks on decode.
        preflight(json)
        validateTree(root)
        return json
    }

    fun decode(text: String): LibraryBackup {
        require(text.toByteArray().size <= MAX_BYTES) { "The metadata backup exceeds 32 MiB." }
        preflight(text)
        val tokener = JSONTokener(text)
        // nextClean returns 0 only at end of input, so anything but whitespace after the root
        // object fails. Parse errors, a non-object root and trailing text all become the same
        // message.
        val root = runCatching {
            (tokener.nextValue() as? JSONObject ?: error("not object")).also {
                require(tokener.nextClean() == 0.toChar()) { "trailing content" }
            }
        }.getOrElse { throw IllegalArgumentException("Choose a valid EvtaLio JSON library backup.") }
        // optInt gives 0 when version is absent, so a missing version is rejected.
        require(root.optString("format") == "EvtaLio library backup" && root.optInt("version") == 1) { "This is not a supported EvtaLio library backup (version 1)." }
        require(!root.optBoolean("containsChapterFiles")) { "Chapter files are not accepted in a metadata backup." }
        val entryArray = root.optJSONArray("entries") ?: throw IllegalArgumentException("Backup is missing its title list.")
        // The removed list is optional and defaults to empty.
        val removedArray = root.optJSONArray("removed") ?: JSONArray()
        require(entryArray.length() + removedArray.length() <= MAX_ENTRIES) { "A backup may contain at most 5,000 titles." }
        validateTree(root)
        // getJSONObject throws a JSONException, not an IllegalArgumentException, when an element
        // is not an object.
        val entries = List(entryArray.length()) { normalize(entryArray.getJSONObject(it)) }
        val removed = List(removedArray.length()) {
            val item = removedArray.getJSONObject(it)
            RemovedLibraryEntry(normalize(item.getJSONObject("entry")), item.optLong("removedAt").coerceAtLeast(0L))
        }
        // Duplicates are checked on the normalized ids, not on the raw URLs.
        require(entries.map { it.manga.id }.distinct().size == entries.size) { "The backup contains duplicate title URLs." }
        require(removed.map { it.entry.manga.id }.distinct().size == removed.size) { "The backup contains duplicate removed-title URLs." }
        require(entries.map { it.manga.id }.toSet().intersect(removed.map { it.entry.manga.id }.toSet()).isEmpty()) { "A title cannot be active and removed in the same backup." }
        return LibraryBackup(entries, removed, root.optLong("exportedAt").coerceAtLeast(0L))
    }

    // Counts brackets outside string literals to bound nesting and node count before parsing.
    private fun preflight(text: String) {
        // escaped only affects the character after a backslash, so the quote in \" does not end
        // the string. Each opening bracket counts as a node. For example, "[[" gives depth 2 and 2
        // nodes.
        var depth = 0; var inString = false; var escaped = false; var nodes = 0
        for (ch in text) {
            if (inString) {
                if (escaped) escaped = false else if (ch == '\\') escaped = true else if (ch == '"') inString = false
            } else when (ch) { '"' -> inString = true; '{', '[' -> { depth += 1; nodes += 1; require(depth <= 14 && nodes <= 100_000) { "Backup metadata nesting or size is excessive." } }; '}', ']' -> { depth -= 1; require(depth >= 0) { "Choose a valid JSON library backup." } } }
        }
        // Fails on an unterminated string or an unclosed bracket.
        require(!inString && depth == 0) { "Choose a complete JSON library backup." }
    }

    /**
     * Each container adds one level, matching the pre-scan's limit of 14. Integers, booleans and
     * nulls are not checked.
     */
    private fun validateTree(value: Any?, depth: Int = 0) {
        require(depth <= 14) { "The backup is nested too deeply." }
        when (value) {
            is JSONObject -> value.keys().forEach { key -> require(key.length <= 128 && !sensitive.containsMatchIn(key)) { "Credentials do not belong in a library backup." }; validateTree(value.opt(key), depth + 1) }
            is JSONArray -> { require(value.length() <= 15_000) { "A metadata list is too large." }; for (i in 0 until value.length()) validateTree(value.opt(i), depth + 1) }
            is String -> require(value.length <= 16_384 && !value.startsWith("data:", ignoreCase = true)) { "The backup contains an oversized or embedded-file value." }
            is Double -> require(value.isFinite()) { "Metadata numbers must be finite." }
        }
    }

    private fun safeUrl(raw: String, optional: Boolean = false): String {
        // A blank value is allowed only when optional, as for the resume URL.
        if (raw.isBlank() && optional) return ""
        val uri = runCatching { URI(raw) }.getOrElse {
            throw IllegalArgumentException("A title contains an invalid website address.")
        }
        val scheme = uri.scheme?.lowercase().orEmpty()
        // The whole raw string, including any query, is limited to 16,384 characters.
        require(uri.userInfo == null && uri.fragment == null && raw.length <= 16_384) { "URLs containing credentials or fragments cannot be restored." }
        if (scheme in opaqueSchemes) {
            require(!uri.host.isNullOrBlank() && uri.query == null && uri.path.orEmpty().split('/').none { it == ".." || it == "." }) { "A local/personal title has an invalid opaque identifier." }
            return raw
        }
        require(scheme == "https" && !uri.host.isNullOrBlank()) {
            "Library backups support HTTPS websites and EvtaLio local/personal identifiers."
        }
        // Only parameter names are checked. Each name is percent-decoded first, so
        // "access%5Ftoken" fails as access_token. If decoding throws, the raw name is checked.
        uri.rawQuery.orEmpty().split('&').forEach { pair ->
            val key = runCatching { URLDecoder.decode(pair.substringBefore('='), "UTF-8") }
                .getOrDefault(pair.substringBefore('='))
            require(!sensitive.containsMatchIn(key)) { "URLs containing session tokens or credentials cannot be exported or restored." }
        }
        return raw
    }

    private fun normalize(j: JSONObject): LibraryEntry {
        val manga = j.optJSONObject("manga") ?: throw IllegalArgumentException("A backup title is missing manga metadata.")
        val title = manga.optString("title").trim()
        require(title.isNotBlank() && title.length <= 500) { "Each title must have a name of 1–500 characters." }
        // One bundled sample URL with source "Bundled sample" gets a fixed id. Every other title
        // id is derived from the vetted URL.
        val mangaId = safeUrl(manga.optString("url")).let {
            if (it == "https://www.peppercarrot.com/en/webcomic-sources/ep01_Potion-of-Flight.html" && manga.optString("source") == "Bundled sample") "sample-pepper-carrot" else stableId(it)
        }
        val chapterArray = manga.optJSONArray("chapters") ?: JSONArray()
        require(chapterArray.length() <= 15_000) { "A title has too many chapters." }
        // Maps both the old chapter id and the chapter URL to the new id, so resume position,
        // states and bookmarks can be remapped later.
        val idMap = mutableMapOf<String, String>()
        val chapters = buildList {
            for (i in 0 until chapterArray.length()) {
                val ch = chapterArray.getJSONObject(i)
                val chapterUrl = safeUrl(ch.optString("url"))
                val id = stableId(chapterUrl)
                ch.optString("id").ifBlank { null }?.let { idMap[it] = id }
                idMap[chapterUrl] = id
                // optDouble returns NaN for a missing number, so a missing, NaN, infinite or
                // negative number becomes null.
                add(MangaChapter(id, ch.optString("title", "Chapter").take(500), chapterUrl, if (ch.isNull("number")) null else ch.optDouble("number").takeIf { it.isFinite() && it >= 0 }, ch.optBoolean("locked")))
            }
        }.distinctBy { it.id }
        val coverUrl = manga.optString("coverUrl").takeIf { it.startsWith("https://") }?.let { runCatching { safeUrl(it) }.getOrDefault("") }.orEmpty()
        // Copies the raw entry and replaces only manga, so fromJson reads the other fields against
        // vetted metadata.
        val normalizedManga = JSONObject(j.toString()).put("manga", MangaTitle(mangaId, title, manga.optString("url").let(::safeUrl), manga.optString("source").take(200), coverUrl, chapters).toJson())
        val base = LibraryEntry.fromJson(normalizedManga)
        val resumeUrl = safeUrl(base.resumeChapterUrl, optional = true)
        // The resume URL wins. Without one, the old id is mapped, kept if hash-shaped, or cleared.
        val resumeId = if (resumeUrl.isNotBlank()) stableId(resumeUrl) else idMap[base.resumeChapterId] ?: base.resumeChapterId.takeIf(hash::matches).orEmpty()
        // Lets bookmarks that use the old resume id remap to the same target.
        if (base.resumeChapterId.isNotBlank() && resumeId.isNotBlank()) idMap[base.resumeChapterId] = resumeId
        val chapterStatesJson = j.optJSONArray("chapterStates")
        // The limit applies to the raw array, before unmappable states are dropped.
        require((chapterStatesJson?.length() ?: 0) <= 5_000) { "A title has too much chapter history." }
        // States whose id is neither mapped nor hash-shaped are dropped.
        val states = base.chapterStates.mapNotNull { s -> idMap[s.chapterId]?.let { s.copy(chapterId = it) } ?: s.chapterId.takeIf(hash::matches)?.let { s.copy(chapterId = it) } }
        val bookmarks = base.pageBookmarks.mapNotNull { normalizeBookmark(it, idMap) }.distinct()
        // An unknown status falls back to "Reading", offset is clamped to 0–1 with non-finite
        // values set to 0, and revision is reset to 0.
        return base.copy(manga = MangaTitle(mangaId, title, manga.optString("url").let(::safeUrl), manga.optString("source").take(200), coverUrl, chapters), status = base.status.takeIf { it in setOf("Reading", "Paused", "Plan", "Completed") } ?: "Reading", resumeChapterId = resumeId, resumeChapterUrl = resumeUrl, page = base.page.coerceAtLeast(0), offset = if (base.offset.isFinite()) base.offset.coerceIn(0f, 1f) else 0f, revision = 0L, pageBookmarks = bookmarks, chapterStates = states).let { ChapterReadPolicy.merge(it, it) }
    }

    /**
     * Accepts "chapterId:page" or "saved:chapterId:page:offset" and returns null when no chapter
     * or valid page can be found.
     */
    private fun normalizeBookmark(marker: String, idMap: Map<String, String>): String? {
        val saved = marker.startsWith("saved:")
        val payload = marker.removePrefix("saved:")
        val oldId = idMap.keys.sortedByDescending { it.length }.firstOrNull { payload.startsWith("$it:") }
        val chapterId = oldId?.let { idMap[it] } ?: run {
            val direct = payload.substringBefore(':')
            if (!hash.matches(direct)) return null
            direct
        }
        val rest = if (oldId == null) payload.substringAfter(':', "") else payload.removePrefix("$oldId:")
        val fields = rest.split(':')
        val page = fields.getOrNull(0)?.toIntOrNull()?.takeIf { it >= 0 } ?: return null
        if (!saved) return "$chapterId:$page"
        // A missing or invalid offset becomes 0, giving "saved:id:3:0.0".
        val offset = fields.getOrNull(1)?.toFloatOrNull()?.takeIf { it.isFinite() }?.coerceIn(0f, 1f) ?: 0f
        return "saved:$chapterId:$page:$offset"
    }

    fun merge(existing: LibraryEntry?, imported: LibraryEntry): LibraryEntry {
        // A title that is not yet in the library is taken as imported, with revision 0.
        if (existing == null) return imported.copy(revision = 0L)
        require(existing.manga.id == imported.manga.id) { "Only the same canonical title URL can be merged." }
        // On equal lastReadAt the existing entry counts as newer. The newer entry supplies the
        // reading fields, the existing chapter list is kept unless it is empty, status follows the
        // later updatedAt, revision stays existing, and bookmarks are unioned.
        val newer = if (imported.lastReadAt > existing.lastReadAt) imported else existing
        val older = if (newer === existing) imported else existing
        return newer.copy(
            manga = if (existing.manga.chapters.isNotEmpty()) existing.manga else imported.manga,
            status = if (imported.updatedAt > existing.updatedAt) imported.status else existing.status,
            updatedAt = maxOf(existing.updatedAt, imported.updatedAt),
            revision = existing.revision,
            pageBookmarks = (existing.pageBookmarks + imported.pageBookmarks).distinct()
        ).let { ReadingHistoryPolicy.preserveReadTime(it, older) }.let { LibraryReleasePolicy.preserveReleaseTime(it, older) }
    }
}
