/*
 * Carries a cover image's URL and referer, plus optional offline lookup details and online state.
 */
package com.evtalio.reader.ui

import com.evtalio.reader.OfflineMangaCovers

data class CoverSource(
    val url: String,
    val referer: String,
    val generation: Int = 0,
    val offlineKey: OfflineMangaCovers.Key? = null,
    val downloadedPage: String? = null,
    val online: Boolean = true
)
