/*
 * Shows a storage notice when a progress write fails, unless the request is stale or its context
 * no longer matches.
 */
package com.evtalio.reader

internal fun MangaAppController.notifyProgressSaveFailure(
    current: () -> Boolean,
    request: ReaderProgressWrite,
) {
    if (!current() || !readerProgressContextMatches(request)) return
    notice = "Reading progress could not be saved on this device. Free some storage and try again."
}
