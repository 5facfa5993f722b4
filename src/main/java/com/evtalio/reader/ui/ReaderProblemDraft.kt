/*
 * Turns a reader load issue, with optional title and chapter, into a support draft with a
 * one-based page, a status code and a redacted explanation, then sanitizes the combined context.
 */
package com.evtalio.reader.ui

import com.evtalio.reader.MangaChapter
import com.evtalio.reader.MangaTitle
import com.evtalio.reader.SupportReportContext
import com.evtalio.reader.SupportReportPolicy
import java.util.UUID

class ReaderProblemDraft(
    title: MangaTitle?,
    chapter: MangaChapter?,
    issue: ReaderLoadIssue
) {
    val id: String = UUID.randomUUID().toString()
    /**
     * Issue pages are zero-based, so index 4 reports as page 5.
     */
    val page: Int? = issue.page?.plus(1)
    /**
     * Null when the pattern misses or its first group isn't an integer.
     */
    val httpStatus: Int? = readerHttpStatus.find(issue.message)
        ?.groupValues
        ?.get(1)
        ?.toIntOrNull()
    /**
     * A parsed status such as 404 becomes "HTTP 404" and replaces the issue's own code.
     */
    val code: String? = httpStatus?.let { "HTTP $it" } ?: issue.code
    val explanation: String = SupportReportPolicy.redact(issue.message).take(725)
    /**
     * The chapter URL wins over the title URL; null parts are dropped, giving e.g. "Page 5 · HTTP
     * 404 · text".
     */
    val details: SupportReportContext = SupportReportContext(
        title = title?.title.orEmpty(),
        source = title?.source.orEmpty(),
        chapter = chapter?.title.orEmpty(),
        url = chapter?.url ?: title?.url.orEmpty(),
        httpStatus = httpStatus,
        failure = listOfNotNull(page?.let { "Page $it" }, code, explanation)
            .joinToString(" · ")
    ).sanitized()
}
