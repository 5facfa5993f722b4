/*
 * Begins account removal for the signed-in user, flagging the owner as removing before the work
 * runs.
 */
package com.evtalio.reader

import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.withContext

suspend fun MangaAppController.removeAccount(
    password: String,
    confirmation: String,
    onFailure: (String) -> Unit,
) {
    val snapshot = AccountSessionSnapshot.capture(context) ?: return
    val owner = snapshot.user.id
    MangaAppController.removingAccounts[owner] = true
    // NonCancellable keeps the caller's cancellation from abandoning removal midway.
    withContext(NonCancellable) {
        removeAccountWork(snapshot, password, confirmation, owner, onFailure)
    }
}
