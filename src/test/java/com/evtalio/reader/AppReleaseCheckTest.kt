package com.evtalio.reader

import com.evtalio.stubs.AndroidRelease
import com.evtalio.stubs.publishAndroid
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AppReleaseCheckTest {
    private val support = AccountTestSupport()
    private val context = support.context
    /**
     * A getter, so the base is read from the support object on each use rather than once at
     * construction.
     */
    private val base get() = support.base

    @After fun stop() = support.stop()

    /**
     * Publishes a 4096-byte package whose version string is derived from the build: build 68 gives
     * "0.3.25" and 69 gives "0.3.26". The size asserted later comes from this array's length.
     */
    private fun publish(build: Int) = support.service.publishAndroid(
        AndroidRelease("0.3.${build - 43}", build, ByteArray(4096) { it.toByte() }, listOf("Faster library checks")),
    )

    @Test
    fun backgroundJobRecordsTheUpdateAndADismissalHidesItUntilANewerBuild() = runBlocking {
        val owner = support.signIn().user.id
        publish(68)
        AppReleaseScheduler.reconcileNow(context)
        // The job reports false as its reschedule flag, so a successful run asks JobScheduler for
        // no retry.
        assertFalse(BackgroundJobs.run(context, AppReleaseJobService::class.java, AppReleaseScheduler.PERIODIC_JOB_ID))

        val release = AppReleaseRuntime.visibleRelease(context, base)!!
        assertEquals(AppReleaseInfo("0.3.25", 68, 4096, release.sha256, "https://localhost:${support.service.port}/android",
            listOf("Faster library checks")), release)
        // Within six hours an unforced check does not ask again.
        assertFalse(AppReleaseRuntime.check(context, base, owner).attempted)

        AppReleaseRuntime.dismiss(context, base, 68)
        // The dismissal lands on another thread, so the test waits until the visible release is
        // gone before checking again.
        BackgroundJobs.await { runBlocking { AppReleaseRuntime.visibleRelease(context, base) } == null }
        // A manual check is attempted even inside the six-hour window, yet the dismissed build 68
        // stays hidden.
        assertTrue(AppReleaseRuntime.check(context, base, owner, manual = true).attempted)
        assertNull(AppReleaseRuntime.visibleRelease(context, base))

        publish(69)
        // Build 69 is newer than the dismissed 68, so the check returns it and it becomes visible
        // again.
        assertEquals(69, AppReleaseRuntime.check(context, base, owner, manual = true).release?.build)
        assertEquals(69, AppReleaseRuntime.visibleRelease(context, base)?.build)
    }

    @Test
    fun dismissalSavedByTheOlderUpdateCheckStillHolds() = runBlocking {
        val owner = support.signIn().user.id
        // Writes a dismissal of build 68 straight into the "app-release-checks" preferences, keyed
        // by the endpoint's stable id. commit() finishes the write before the check reads it.
        context.getSharedPreferences("app-release-checks", 0).edit().putInt("${stableId(base)}.dismissed", 68).commit()
        publish(68)
        val result = AppReleaseRuntime.check(context, base, owner, manual = true)
        // The check still fetches build 68 while visibleRelease hides it, so fetching and
        // dismissal are judged separately.
        assertEquals(68, result.release?.build)
        assertNull(AppReleaseRuntime.visibleRelease(context, base))
    }
}
