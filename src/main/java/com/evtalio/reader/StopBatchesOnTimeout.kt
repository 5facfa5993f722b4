/*
 * Pauses each running or queued batch across the given accounts with a message asking the user to
 * reopen the app and resume; an empty set changes nothing.
 */
package com.evtalio.reader

import android.content.Context

internal suspend fun stopBatchesOnTimeout(appContext: Context, accounts: Set<String>) {
    LocalStore(appContext).use { store ->
        accounts.forEach { account ->
            store.batches(account).filter { it.state == "running" || it.state == "queued" }.forEach {
                store.pauseBatchRecords(account, it.id, "Android paused this long-running download. Open EvtaLio and resume when ready.")
            }
        }
    }
}
