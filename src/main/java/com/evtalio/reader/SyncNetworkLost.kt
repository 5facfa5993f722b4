package com.evtalio.reader

private suspend fun MangaAppController.syncNetworkLost() {
    // Handled like a capability change: connectivity is rechecked, not assumed gone.
    hasInternet = connectionValidated()
    requestForegroundSync()
}
