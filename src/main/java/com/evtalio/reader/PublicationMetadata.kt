/*
 * Normalizes scraped catalogue values. date turns varied date strings into ISO year-month-day
 * text, and status maps status words to fixed labels. series and chapterDate locate such values in
 * a jsoup page and pass them through status or date.
 */
package com.evtalio.reader

import java.time.LocalDate
import java.time.format.DateTimeFormatter
import java.time.format.ResolverStyle
import java.util.Locale
import org.jsoup.nodes.Document
import org.jsoup.nodes.Element

/** Reads release dates and series status from catalogue pages. */
internal object PublicationMetadata {
    /**
     * Patterns are tried in order and the first that parses wins. STRICT resolution with uuuu
     * rejects impossible days instead of rolling them over.
     */
    private val formats = listOf("uuuu-MM-dd", "MMMM d, uuuu", "MMM d, uuuu", "d MMMM uuuu", "d MMM uuuu", "MM-dd-uuuu").map {
        DateTimeFormatter.ofPattern(it, Locale.ENGLISH).withResolverStyle(ResolverStyle.STRICT)
    }
    private val timestamp = Regex("^(\\d{4}-\\d{2}-\\d{2})(?:[T ]\\d{2}:\\d{2}.*)?$")
    fun date(raw: String): String? {
        if (raw.isBlank() || raw.length > 80) return null
        // A year-month-day followed by T or a space and a time keeps only its date part, which
        // then matches the first pattern.
        val value = raw.trim().let { timestamp.matchEntire(it)?.groupValues?.get(1) ?: it }
        return formats.firstNotNullOfOrNull { runCatching { LocalDate.parse(value, it).toString() }.getOrNull() }
    }
    fun status(raw: String) = when (raw.trim().lowercase(Locale.ROOT)) {
        "ongoing", "publishing", "serializing" -> "Ongoing"
        "completed", "complete", "finished" -> "Completed"
        "hiatus", "on hiatus" -> "On hiatus"
        "cancelled", "canceled" -> "Cancelled"
        else -> null
    }
    fun series(doc: Document): String? {
        doc.select("[data-series-status],[itemprop=creativeWorkStatus]").firstNotNullOfOrNull { status(it.attr("data-series-status").ifBlank { it.attr("content").ifBlank { it.text() } }) }?.let { return it }
        return doc.select("dt,th,b,strong,span,h5,h4,label").firstNotNullOfOrNull { label ->
            if (!label.ownText().trim().trimEnd(':').equals("Status", true)) null else {
                // Checks the label's next sibling and then its parent's next sibling, covering
                // values held in the following cell or element.
                listOf(label.nextElementSibling(), label.parent()?.nextElementSibling()).filterNotNull().firstNotNullOfOrNull { status(it.text()) }
            }
        }
    }
    fun chapterDate(link: Element): String? {
        // The enclosing row is used only when it holds exactly one link, so a date in a row with
        // several chapters is not given to this one. Otherwise only the link itself is searched.
        val row = link.closest("li,tr,.chapter-row")?.takeIf { it.select("a[href]").size == 1 } ?: link
        return row.select("time,[data-release-date],[itemprop=datePublished],.chapter-release-date,.chapterdate").firstNotNullOfOrNull {
            date(it.attr("datetime").ifBlank { it.attr("data-release-date").ifBlank { it.attr("content").ifBlank { it.attr("title").ifBlank { it.text() } } } })
        }
    }
}
