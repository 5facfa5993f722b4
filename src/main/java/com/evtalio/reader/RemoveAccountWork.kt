/*
 * Removes the account on the server, then clears local state for that owner and emits a removal
 * event whose message lists anything left uncleared. Local steps run inside runCatching, so a
 * failure there only adds a warning to the message. API errors become a user message passed to
 * onFailure.
 */
package com.evtalio.reader

import kotlinx.coroutines.Job
import kotlinx.coroutines.isActive
import kotlinx.coroutines.joinAll

internal suspend fun MangaAppController.removeAccountWork(
    snapshot: AccountSessionSnapshot,
    password: String,
    confirmation: String,
    owner: String,
    onFailure: (String) -> Unit,
) {
    try {
        // The returned flag marks server archive cleanup as still pending, which adds a line to
        // the message.
        val archiveCleanupPending = AccountSecurityClient(api)
            .removeAccount(snapshot, password, confirmation)
        // Captured again after the server call because the session may have changed while it ran.
        val currentSnapshot = AccountSessionSnapshot.capture(context)
        // The same user is now signed in on another endpoint; local data is left alone.
        val replaced = currentSnapshot?.user?.id == owner &&
            currentSnapshot.endpoint != snapshot.endpoint
        val currentCleared = runCatching {
            if (
                currentSnapshot?.user?.id == owner &&
                !replaced
            ) {
                currentSnapshot.clearIfCurrent()
                PushRegistrationManager.signOut(
                    context,
                    snapshot.endpoint,
                    "",
                )
            }
        }.isSuccess
        // joinAll waits for the cancelled preparation jobs to finish before profile data is
        // cleared.
        val cleanupComplete = !replaced && runCatching {
            if (account?.id == owner) readerProgressWriter.invalidate()
            ReleaseCheckFeedback.clearOwner(owner)
            DownloadService.cancelAccount(owner)
            val preparations = MangaAppController.downloadPreparations[owner].orEmpty().toList()
            preparations.forEach(Job::cancel)
            preparations.joinAll()
        }.isSuccess
        // Profile cleanup runs only when the earlier cleanup succeeded, and a thrown error counts
        // as not cleared.
        val cleared = cleanupComplete && runCatching {
            AccountProfileCleanup.clear(context, owner, snapshot.endpoint)
        }.getOrDefault(false)
        if (!replaced) {
            MangaAppController.removedAccount.emit(
                RemovedHostedAccount(
                    owner = owner,
                    endpoint = snapshot.endpoint,
                    message = buildString {
                        append("Your EvtaLio account was removed.")
                        if (archiveCleanupPending) {
                            append(" Some private web archive files still need cleanup. Contact EvtaLio support.")
                        }
                        // If either flag is false, for example because clearIfCurrent threw, the
                        // warning is added once.
                        if (!currentCleared || !cleared) {
                            append(" Some account data on this phone could not be cleared.")
                        }
                    },
                ),
            )
        }
    } catch (error: Exception) {
        // Failure is reported only if the same session is still current and the controller scope
        // is active.
        if (!snapshot.isCurrent() || !scope.isActive) return
        // The password error code in the response body is checked before the HTTP status, so it
        // wins over 401 and 429.
        val message = when {
            (error as? ApiException)?.response
                ?.optString("code") == "invalid_password" ->
                "Current password is incorrect."
            (error as? ApiException)?.code == 401 ->
                "Sign in again before removing your account."
            (error as? ApiException)?.code == 429 ->
                "Too many attempts. Wait a few minutes and try again."
            else ->
                "Could not confirm account removal. Check your connection and try again."
        }
        onFailure(message)
    } finally {
        // Runs on success, on failure and on the early return, clearing the flag set by
        // removeAccount.
        MangaAppController.removingAccounts.remove(owner)
    }
}
