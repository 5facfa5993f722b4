/*
 * Sums one owner's chapter health, and damaged and pages are recomputed from chapters on every
 * read.
 */
package com.evtalio.reader

data class DownloadHealthReport(
    val owner: String,
    val chapters: List<ChapterDownloadHealth>,
) {
    val damaged: List<ChapterDownloadHealth> get() = chapters.filter { it.damagedPages.isNotEmpty() }
    val pages: Int get() = chapters.sumOf { it.pages }
}
