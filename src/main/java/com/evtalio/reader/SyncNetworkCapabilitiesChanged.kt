/*
 * Refreshes hasInternet on capability changes, then requests a foreground sync.
 */
package com.evtalio.reader

internal suspend fun MangaAppController.syncNetworkCapabilitiesChanged() {
    hasInternet = connectionValidated()
    requestForegroundSync()
}
