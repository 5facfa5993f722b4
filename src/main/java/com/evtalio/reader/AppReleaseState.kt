/*
 * Release-check bookkeeping where every field has a default, so AppReleaseState() is the empty
 * state.
 */
package com.evtalio.reader

data class AppReleaseState(
    val release: AppReleaseInfo? = null,
    val lastAttempt: Long = 0L,
    val lastSuccess: Long = 0L,
    val failures: Int = 0,
    val dismissedBuild: Int = 0,
    val attemptId: String = "",
)
