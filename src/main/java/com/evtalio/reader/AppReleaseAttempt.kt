/*
 * Pairs an attempt id with the release state held before it.
 */
package com.evtalio.reader

data class AppReleaseAttempt(
    val id: String,
    val previous: AppReleaseState
)
