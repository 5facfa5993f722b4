/*
 * Allows a sync only when foregrounded, signed in, online and not already running.
 */
package com.evtalio.reader

object ForegroundSyncPolicy {
    const val INTERVAL_MILLIS = 60_000L

    fun eligible(foreground: Boolean, signedIn: Boolean, online: Boolean, running: Boolean): Boolean =
        foreground && signedIn && online && !running
}
