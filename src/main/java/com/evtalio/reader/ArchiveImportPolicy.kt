/*
 * Checks archive entry names, picks out image pages, enforces count and size limits, and sorts and
 * groups pages into chapters. Every check signals failure by throwing IllegalArgumentException
 * with a user-facing message. Names are vetted by safeName and filtered by isImage, and
 * chapterGroups orders them with naturalOrder.
 */
package com.evtalio.reader

import java.util.Locale

object ArchiveImportPolicy {
    private val extensions = setOf("jpg", "jpeg", "png", "webp", "gif")
    const val MAX_IMAGES = 1000
    const val MAX_ENTRIES = 5000
    const val MAX_IMAGE_BYTES = 20L * 1024L * 1024L
    const val MAX_TOTAL_BYTES = 512L * 1024L * 1024L

    /**
     * Returns the name unchanged or throws; a backslash anywhere is refused.
     */
    fun safeName(name: String): String {
        if (
            name.isBlank() ||
            name.length > 1024 ||
            name.contains('\u0000') ||
            name.contains('\\')
        ) {
            throw IllegalArgumentException("The archive contains an unsafe file name.")
        }
        // A leading slash or a drive prefix such as "C:" marks an absolute path.
        if (name.startsWith('/') || Regex("^[A-Za-z]:").containsMatchIn(name)) {
            throw IllegalArgumentException("The archive contains an absolute file path.")
        }
        // Checked per slash-separated segment, so "a/../b" and "./x" fail while "a..b" passes.
        if (name.split('/').any { it == ".." || it == "." }) {
            throw IllegalArgumentException("The archive contains a parent-directory path.")
        }
        return name
    }

    /**
     * The extension match ignores case; any segment starting with a dot, or a __MACOSX folder,
     * excludes the entry.
     */
    fun isImage(name: String): Boolean =
        name.substringAfterLast('.', "").lowercase(Locale.ROOT) in extensions &&
            name.split('/').none { it.startsWith(".") || it == "__MACOSX" }

    fun checkSizes(
        imageCount: Int,
        entryCount: Int,
        imageBytes: Long,
        totalBytes: Long
    ) {
        if (imageCount > MAX_IMAGES || entryCount > MAX_ENTRIES) {
            throw IllegalArgumentException("Import supports at most 1,000 images and 5,000 archive entries.")
        }
        // A zero-byte page fails too, since the range starts at 1.
        if (imageBytes !in 1..MAX_IMAGE_BYTES) {
            throw IllegalArgumentException("An archive page is empty or exceeds 20 MB.")
        }
        if (totalBytes > MAX_TOTAL_BYTES) {
            throw IllegalArgumentException("The archive expands beyond the 512 MB import limit.")
        }
    }

    /**
     * Lowercased names split into digit and non-digit runs; digit runs compare as BigInteger, so
     * "page2" precedes "page10" because 2 < 10.
     */
    val naturalOrder = Comparator<String> { left, right ->
        val leftTokens = Regex("\\d+|\\D+").findAll(left.lowercase(Locale.ROOT)).map { it.value }.toList()
        val rightTokens = Regex("\\d+|\\D+").findAll(right.lowercase(Locale.ROOT)).map { it.value }.toList()
        val count = minOf(leftTokens.size, rightTokens.size)
        repeat(count) { index ->
            val result = if (leftTokens[index].first().isDigit() && rightTokens[index].first().isDigit()) {
                leftTokens[index].toBigInteger().compareTo(rightTokens[index].toBigInteger())
            } else {
                leftTokens[index].compareTo(rightTokens[index])
            }
            if (result != 0) return@Comparator result
        }
        // After an equal shared prefix, fewer tokens sort first; otherwise the raw, case-sensitive
        // names decide.
        if (leftTokens.size != rightTokens.size) {
            leftTokens.size.compareTo(rightTokens.size)
        } else {
            left.compareTo(right)
        }
    }

    fun chapterGroups(names: List<String>, cbz: Boolean): List<Pair<String, List<String>>> {
        val sorted = names.sortedWith(naturalOrder)
        // CBZ archives, and pages sharing one parent folder, become a single chapter.
        if (cbz || sorted.map { it.substringBeforeLast('/', "") }.distinct().size <= 1) {
            return listOf("Imported chapter" to sorted)
        }
        return sorted.groupBy { it.substringBeforeLast('/', "") }
            .entries
            .sortedWith { a, b -> naturalOrder.compare(a.key, b.key) }
            .map { (key, value) ->
                key.substringAfterLast('/').ifBlank { "Imported chapter" } to value
            }
    }
}
