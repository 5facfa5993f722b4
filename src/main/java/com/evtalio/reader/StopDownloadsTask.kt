/*
 * A suspending function with an empty body, so calling it has no effect.
 */
package com.evtalio.reader

internal suspend fun stopDownloadsTask() {}
