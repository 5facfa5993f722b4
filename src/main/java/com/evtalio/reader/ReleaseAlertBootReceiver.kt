/*
 * Re-runs release alert reconciliation after the device boots or the app is updated, and ignores
 * other broadcasts. goAsync keeps the broadcast open while a daemon thread blocks on the suspend
 * call, and finish runs in finally so the broadcast is released even if reconcileNow throws.
 */
package com.evtalio.reader

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import kotlinx.coroutines.runBlocking

class ReleaseAlertBootReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        if (intent.action !in setOf(Intent.ACTION_BOOT_COMPLETED, Intent.ACTION_MY_PACKAGE_REPLACED)) return
        val result = goAsync()
        val appContext = context.applicationContext
        val worker = Thread(
            {
                try {
                    runBlocking { ReleaseAlertScheduler.reconcileNow(appContext) }
                } finally {
                    result.finish()
                }
            },
            "EvtaLio-release-boot",
        ).apply { isDaemon = true }
        worker.start()
    }
}
