/*
 * Reports whether a release check ran, what it found and whether it failed.
 */
package com.evtalio.reader

data class AppReleaseCheckResult(
    val attempted: Boolean,
    val release: AppReleaseInfo? = null,
    val failed: Boolean = false
)
