/*
 * Validates WebVTT subtitle text and rebuilds it in a canonical form. Line endings are normalized,
 * NOTE blocks and cue identifiers are dropped, and cues are renumbered from 1. Timestamps are
 * rewritten through timestamp as HH:MM:SS.mmm. Any broken rule throws rather than skipping the
 * cue.
 */
package com.evtalio.reader

internal object AdditionalAnimeSubtitlePolicy {
  fun normalizedVtt(input: String): ByteArray {
    // Size is measured in UTF-8 bytes of the raw input, before the BOM is removed, so empty input
    // fails.
    require(input.toByteArray(Charsets.UTF_8).size in 1..AdditionalAnimePolicy.MAX_SUBTITLE_BYTES)
    val clean = input
      .removePrefix("\uFEFF")
      .replace("\r\n", "\n")
      .replace('\r', '\n')
    require(clean.startsWith("WEBVTT\n"))
    // Carriage returns are already converted, so only newline and tab survive as control
    // characters.
    require(clean.none { Character.isISOControl(it) && it != '\n' && it != '\t' || it == '\u0000' })
    val body = clean.substringAfter('\n').trim()
    val blocks = body.split(Regex("\n[ \t]*\n"))
    require(blocks.size <= 10_000)
    var count = 0
    val output = StringBuilder().apply { append("WEBVTT\n\n") }
    for (block in blocks) {
      val lines = block.lines()
      if (lines.isEmpty() || lines.first().startsWith("NOTE") || lines.first().isBlank()) continue
      // A first line without an arrow is taken as a cue identifier, which is stepped over and not
      // copied.
      val timingIndex = if (lines.first().contains(" --> ")) 0 else 1
      require(timingIndex < lines.size)
      val timing = lines[timingIndex].split(" --> ")
      require(timing.size == 2)
      val start = timestamp(timing[0])
      val end = timestamp(timing[1])
      // End must follow start and must not pass 12 hours, which is 43,200,000 ms.
      require(end.first > start.first && end.first <= 12 * 60 * 60_000L)
      val payload = lines.drop(timingIndex + 1).joinToString("\n").trim()
      require(payload.isNotBlank() && payload.length <= 8_000)
      require(!payload.contains("-->"))
      // Angle brackets are refused, so any cue markup rejects the whole file.
      require(!payload.contains('<') && !payload.contains('>'))
      count += 1
      output
        .append(count).append('\n')
        .append(start.second).append(" --> ").append(end.second).append('\n')
        .append(payload).append("\n\n")
    }
    require(count > 0)
    return output.toString().toByteArray(Charsets.UTF_8)
  }

  private fun timestamp(value: String): Pair<Long, String> {
    // Hours are optional: 01:02.500 gives 62,500 ms and the text 00:01:02.500.
    val match = Regex("""(?:(\d{2}):)?([0-5]\d):([0-5]\d)\.(\d{3})""").matchEntire(value)
      ?: error("Invalid subtitle timestamp.")
    val hours = match.groupValues[1].ifEmpty { "00" }.toLong()
    require(hours <= 12)
    val minutes = match.groupValues[2].toLong()
    val seconds = match.groupValues[3].toLong()
    val millis = match.groupValues[4].toLong()
    return Pair(
      (((hours * 3600 + minutes * 60 + seconds) * 1000) + millis),
      "${hours.toString().padStart(2, '0')}:${minutes.toString().padStart(2, '0')}:${seconds.toString().padStart(2, '0')}.${millis.toString().padStart(3, '0')}",
    )
  }
}
