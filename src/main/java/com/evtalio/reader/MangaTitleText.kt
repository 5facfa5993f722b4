/*
 * Removes a Hangul alternate title that is glued directly onto a Latin title, keeping the Latin
 * part; the title is returned unchanged whenever its shape does not match exactly.
 */
package com.evtalio.reader

import java.net.URI
import java.util.Locale

object MangaTitleText {
    private val nonSlugText = "[^a-z0-9]+".toRegex()

    fun cleanJoinedAlternate(title: String, titleUrl: String = ""): String {
        val hangulStart = title.indexOfFirst(::isHangul)
        // The Hangul text must start after at least one character and directly follow a letter or
        // digit, as in "Solo Leveling나 혼자만", and not follow a separator.
        if (hangulStart < 1 || !title[hangulStart - 1].isLetterOrDigit()) return title
        val latinTitle = title.substring(0, hangulStart)
        val latinLetters = latinTitle.filter(Char::isLetter)
        // Every letter before the Hangul must be Latin script, so mixed or digit-only prefixes are
        // left alone.
        if (latinLetters.isEmpty() || !latinLetters.all { it.script() == Character.UnicodeScript.LATIN }) return title

        val nativeTail = title.substring(hangulStart)
        // A trailing "Hot" before the Hangul part is dropped only for a
        // canonical HTTPS mangahub.io manga page whose slug matches the
        // remaining Latin title.
        val remainder = latinTitle.removeSuffix("Hot")
        if (remainder != latinTitle) {
            // The slug lowercases the title and collapses non-alphanumeric runs to hyphens, so
            // "Solo Leveling " becomes "solo-leveling".
            val slug = remainder.trimEnd().lowercase(Locale.ROOT).replace(nonSlugText, "-").trim('-')
            val url = runCatching { URI(titleUrl) }.getOrNull()
            val canonicalMetadata = url?.run {
                scheme == "https" && host == "mangahub.io" && rawUserInfo == null &&
                    port in setOf(-1, 443) && rawPath.trimEnd('/') == "/manga/$slug"
            } == true
            // Only the text before the first semicolon has to be Hangul here, while the general
            // case at the end checks the whole tail.
            val nativeSeries = nativeTail.substringBefore(';')
            if (slug.isNotEmpty() && canonicalMetadata && nativeSeries.all { isHangul(it) || it.isWhitespace() }) {
                return remainder.trimEnd()
            }
        }
        // The Latin part needs no trimming because the character before the Hangul is a letter or
        // digit.
        return if (nativeTail.all { isHangul(it) || it.isWhitespace() }) latinTitle else title
    }

    private fun Char.script(): Character.UnicodeScript = Character.UnicodeScript.of(code)

    private fun isHangul(character: Char): Boolean =
        character.script() == Character.UnicodeScript.HANGUL
}
