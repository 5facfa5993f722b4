/*
 * Parses a WEBVTT caption payload into cues ordered by start time and finds the cue showing at a
 * playback position. parse checks the size, UTF-8, header and each block, using parseClock to turn
 * timestamps into milliseconds. at runs a binary search, so it depends on the start-time ordering
 * that parse produces.
 */
package com.evtalio.reader

/** Parses caption cues from raw bytes and looks up the cue shown at a playback position. */
object AnimeCaptionPolicy {
    /**
     * Every failed check throws IllegalArgumentException, so one bad block rejects the whole
     * payload.
     */
    fun parse(normalized: ByteArray): List<AnimeCaptionCue> { require(normalized.size in 1..AdditionalAnimePolicy.MAX_SUBTITLE_BYTES); val text = normalized.decodeToString(throwOnInvalidSequence = true); require(text.startsWith("WEBVTT\n")); require(text.none { it == '\u0000' })
        // Blocks are split on blank lines, even ones holding only spaces or tabs.
        return text.substringAfter('\n').trim().split(Regex("\n[ \t]*\n")).filter { it.isNotBlank() }.map { block ->
            val lines = block.lines(); val timeIndex = lines.indexOfFirst { it.contains(" --> ") }; require(timeIndex >= 0); val parts = lines[timeIndex].split(" --> "); require(parts.size == 2)
            val start = parseClock(parts[0]); val end = parseClock(parts[1]); val cue = lines.drop(timeIndex + 1).joinToString("\n"); require(start >= 0 && end > start && end <= 43_200_000L); require(cue.length in 1..8000); require('<' !in cue && '>' !in cue); AnimeCaptionCue(start, end, cue)
        }.sortedBy { it.startMs }.also { require(it.size in 1..10_000) }
    }

    /**
     * For example, "01:02:03.004" gives ((1*60+2)*60+3)*1000+4 = 3723004 ms.
     */
    private fun parseClock(value: String): Long { require(Regex("""\d{2}:[0-5]\d:[0-5]\d\.\d{3}""").matches(value)); val parts = value.split(':', '.'); val h = parts[0].toLong(); require(h <= 12); val m = parts[1].toLong(); val s = parts[2].toLong(); val ms = parts[3].toLong(); return (((h * 60 + m) * 60 + s) * 1000) + ms }

    fun at(cues: List<AnimeCaptionCue>, positionMs: Long, offsetMs: Long): String? {
        // A positive offset moves the lookup earlier: position 5000 with offset 1000 searches at
        // 4000.
        require(offsetMs in -10_000L..10_000L); val adjusted = positionMs - offsetMs
        // Upper-bound search: the last cue whose start is at or before the adjusted position.
        var low = 0; var high = cues.size
        while (low < high) { val mid = (low + high) ushr 1; if (cues[mid].startMs <= adjusted) low = mid + 1 else high = mid }
        // Only the last cue starting at or before the position is checked, so an earlier
        // overlapping cue that is still running is not returned.
        return cues.getOrNull(low - 1)?.takeIf { adjusted < it.endMs }?.text
    }
}
