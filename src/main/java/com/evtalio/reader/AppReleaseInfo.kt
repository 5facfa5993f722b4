/*
 * Holds a release validated by AppReleaseClient.parse, where notes are empty if none were sent.
 */
package com.evtalio.reader

data class AppReleaseInfo(
    val version: String,
    val build: Int,
    val bytes: Long,
    val sha256: String,
    val installUrl: String,
    val notes: List<String>
)
