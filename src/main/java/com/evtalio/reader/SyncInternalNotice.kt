/*
 * Sets the notice only while the given user is signed in.
 */
package com.evtalio.reader

internal suspend fun MangaAppController.reportSyncMessage(user: Account, message: String) {
    if (account?.id == user.id) notice = message
}
