/*
 * Holds one owner's check state: whether it is running, when it finished, and its message.
 */
package com.evtalio.reader

data class ReleaseCheckFeedbackState(
    val running: Boolean = false,
    val completedAt: Long = 0,
    val message: String = "",
)
