/*
 * Re-checks the account sync jobs and requests push registration after boot or an app update,
 * without blocking the broadcast.
 */
package com.evtalio.reader

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

class AccountSyncBootReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        if (intent.action !in setOf(Intent.ACTION_BOOT_COMPLETED, Intent.ACTION_MY_PACKAGE_REPLACED)) return
        val result = goAsync()
        // The work runs off the main thread, and finish in the finally block releases the
        // broadcast even if a call throws.
        Thread({ try { AccountSyncScheduler.reconcile(context.applicationContext); PushRegistrationScheduler.request(context.applicationContext) } finally { result.finish() } }, "evtalio-sync-boot").start()
    }
}
