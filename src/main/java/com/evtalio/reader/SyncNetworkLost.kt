/*
 * Refreshes hasInternet when a network is lost, then requests a foreground sync.
 */
package com.evtalio.reader

internal suspend fun MangaAppController.syncNetworkLost() {
    hasInternet = connectionValidated()
    requestForegroundSync()
}
