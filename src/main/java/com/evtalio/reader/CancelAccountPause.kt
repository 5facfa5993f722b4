/*
 * Marks each running or queued batch of one account as paused with a sign-in message, through a
 * LocalStore that use closes afterward.
 */
package com.evtalio.reader

internal suspend fun cancelAccountPause(service: DownloadService, account: String) {
    LocalStore(service.applicationContext).use { store ->
        store.batches(account).filter { it.state == "running" || it.state == "queued" }.forEach {
            store.pauseBatchRecords(account, it.id, "Signed out. Sign in and resume this queue when ready.")
        }
    }
}
