/*
 * Holds a detected page's kind, manga links, image URLs and address.
 */
package com.evtalio.reader

data class DetectedPage(val kind: String, val title: MangaTitle?, val chapter: MangaChapter?, val imageUrls: List<String>, val url: String)
