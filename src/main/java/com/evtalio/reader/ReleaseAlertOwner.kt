/*
 * Reads the alert owner as the session's id, or null without one.
 */
package com.evtalio.reader

import android.content.Context

object ReleaseAlertOwner {
    fun current(context: Context): String? = SecureSession(context).load()?.first?.id
}
