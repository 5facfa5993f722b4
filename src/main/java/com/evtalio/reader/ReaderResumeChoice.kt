/*
 * Pairs a title with its device and account resume places.
 */
package com.evtalio.reader

data class ReaderResumeChoice(
    val titleId: String,
    val title: String,
    val sourceUrl: String,
    val device: ReaderResumePlace,
    val account: ReaderResumePlace,
)
