package com.evtalio.reader

import android.content.Intent
import android.os.Looper
import com.evtalio.reader.ui.ReaderImageResources
import com.evtalio.stubs.StandIns
import com.evtalio.stubs.Website
import kotlinx.coroutines.sync.Mutex
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController

/**
 * For tests that run the app from its start: the account-service stand-in (with the app pointed at it), the
 * replacement manga website, and MainActivity launched as Android launches it. Tests find the screen through
 * `createEmptyComposeRule()`. Call [stop] in @After.
 */
internal class AppTestSupport {
    val account = AccountTestSupport()
    val context get() = account.context
    val website = Website().open()
    private val launched = mutableListOf<ActivityController<MainActivity>>()

    init {
        // A fresh process has all of the reader's decode permits. Robolectric ends a test with a page load the app had
        // begun still holding one (its page was shown after the app closed, and nothing is left to close it), so the
        // next test in this JVM gets them back.
        freeReaderPermits()
    }

    init { StandIns.online(context) }

    /**
     * Registers a user and keeps the session on the phone, as signing up in the app does, on a phone whose setup
     * checklist was already shown once; returns the owner id.
     */
    fun signIn(email: String = "reader@example.com"): String {
        AppSetupPreferences(context).acknowledge()
        return account.signIn(email).user.id
    }

    /** Starts a new MainActivity (after [close], as after a restart), optionally with the intent an alert sends. */
    fun launch(intent: Intent? = null): MainActivity =
        Robolectric.buildActivity(MainActivity::class.java, intent).setup().also { launched += it }.get()

    /** Closes the app's activities, as when the app is swiped away. */
    fun close() {
        launched.forEach { it.pause().stop().destroy() }
        launched.clear()
        // The next launch stands for a new process, which has all of the reader's decode permits; the closed app's pages
        // may still hold theirs.
        freeReaderPermits()
    }

    private fun freeReaderPermits() =
        ReaderImageResources.permits.let { permits -> repeat(readerPermits - permits.availablePermits) { permits.release() } }

    private companion object {
        // Read when the first test of this JVM starts, before any reader page has taken one.
        val readerPermits = ReaderImageResources.permits.availablePermits
    }

    fun stop() {
        close()
        settle()
        website.stop()
        account.stop()
    }

    /**
     * Robolectric drops main-thread work still queued when a test ends, so a report send that the app's sync had begun
     * would keep its process-wide lock for the next test in this JVM: runs the main thread until it lets go.
     */
    private fun settle() {
        val gate = SupportReportClient::class.java.getDeclaredField("sendGate").apply { isAccessible = true }.get(null) as Mutex
        val until = System.currentTimeMillis() + 10_000
        while (gate.isLocked && System.currentTimeMillis() < until) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(10)
        }
    }
}
