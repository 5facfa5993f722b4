/*
 * Hosts the Compose UI around one MangaAppController built in onCreate, and turns release-alert
 * intents with owner and mangaId extras into calls on that controller. Lifecycle callbacks pass
 * foreground and background changes to the controller and re-reconcile alert scheduling on each
 * resume. onCreate must assign the controller before handleAlertIntent or onDestroy reads it.
 */
package com.evtalio.reader

import android.content.Intent
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.SystemBarStyle
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import com.evtalio.reader.ui.EvtaLioApp

class MainActivity : ComponentActivity() {

    private lateinit var app: MangaAppController

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge(
            statusBarStyle = SystemBarStyle.dark(android.graphics.Color.TRANSPARENT),
            navigationBarStyle = SystemBarStyle.dark(android.graphics.Color.BLACK)
        )
        app = MangaAppController(applicationContext)
        setContent {
            EvtaLioApp(app)
        }
        handleAlertIntent(intent)
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // Replacing the stored intent means later getIntent calls see this alert rather than the
        // launch intent.
        setIntent(intent)
        handleAlertIntent(intent)
    }

    private fun handleAlertIntent(value: Intent?) {
        if (value?.action != "com.evtalio.reader.SHOW_LIBRARY_RELEASE") return
        val owner = value.getStringExtra("evtalio.release.owner").orEmpty()
        val mangaId = value.getStringExtra("evtalio.release.mangaId").orEmpty()
        // Clear the action so the same alert is not handled again
        value.action = null
        // Missing extras become empty strings through orEmpty, so such an alert is consumed but
        // triggers nothing.
        if (owner.isNotBlank() && mangaId.isNotBlank()) {
            app.handleReleaseNotification(owner, mangaId)
        }
    }

    override fun onResume() {
        super.onResume()
        if (::app.isInitialized) {
            app.onAppForegrounded()
            app.refreshReleaseAlertStatus()
            ReleaseAlertScheduler.reconcile(applicationContext)
        }
    }

    override fun onStop() {
        super.onStop()
        if (::app.isInitialized) app.onAppBackgrounded()
    }

    override fun onDestroy() {
        super.onDestroy()
        app.release()
    }
}
