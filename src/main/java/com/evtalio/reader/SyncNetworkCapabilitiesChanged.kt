package com.evtalio.reader

private suspend fun MangaAppController.syncNetworkCapabilitiesChanged() {
    // hasInternet comes from connectionValidated(), then a foreground sync is requested.
    hasInternet = connectionValidated()
    requestForegroundSync()
}
