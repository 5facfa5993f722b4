/*
 * Runs release reconciliation after the device boots or this app is replaced, on a daemon thread
 * while goAsync keeps the broadcast open.
 */
package com.evtalio.reader

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import kotlinx.coroutines.runBlocking

class AppReleaseBootReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        if (intent.action !in setOf(
                Intent.ACTION_BOOT_COMPLETED,
                Intent.ACTION_MY_PACKAGE_REPLACED
            )
        ) {
            return
        }
        // Reconcile on a background thread; the broadcast stays pending
        // until the work has finished.
        val pending = goAsync()
        val appContext = context.applicationContext
        Thread({
            try {
                // Reconciliation failures are discarded so the thread ends quietly, and finally
                // still releases the broadcast.
                runBlocking { runCatching { AppReleaseScheduler.reconcileNow(appContext) } }
            } finally {
                pending.finish()
            }
        }, "EvtaLio-app-update-boot").apply {
            isDaemon = true
            start()
        }
    }
}
