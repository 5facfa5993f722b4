package com.evtalio.reader

private suspend fun MangaAppController.syncInternalNotice(user: Account, message: String) {
    // The notice is dropped if another account or none is signed in.
    if (account?.id == user.id) notice = message
}
