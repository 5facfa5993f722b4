/*
 * Tests hosted push end to end on the firebase-messaging client, with the account service reached
 * through HostTunnel at the hosted endpoint. setUp installs the key store, routes the
 * accounts.example host to the local service's port, installs the Play services helpers and grants
 * the notification permission. signIn registers an account at the hosted address and persists its
 * session. A test then saves alert settings, feeds a token or messages to EvtaLioMessagingService,
 * and runs the registration job through BackgroundJobs. Results are checked on the service's
 * device list, PushRegistrationStore and the posted notifications.
 */
package com.evtalio.reader

import android.Manifest
import android.app.Application
import android.app.NotificationManager
import android.content.Context
import android.os.Bundle
import androidx.test.core.app.ApplicationProvider
import com.evtalio.stubs.AccountService
import com.evtalio.stubs.AndroidKeyStoreStub
import com.evtalio.stubs.HostTunnel
import com.evtalio.stubs.PlayServicesStub
import com.evtalio.stubs.pushDevices
import com.google.firebase.messaging.RemoteMessage
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** Hosted push on the real firebase-messaging client, with the account service at its hosted address. */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [PlayServicesStub.Availability::class], instrumentedPackages = ["com.google.android.gms.common"])
class HostedPushTest {
    private val context: Context = ApplicationProvider.getApplicationContext()
    /**
     * Started when the test class is built, so the port is known when setUp passes it to
     * HostTunnel.
     */
    private val service = AccountService().apply { start() }
    private val hosted = AccountEndpointPolicy.HOSTED_ENDPOINT
    private val email = "reader@example.com"

    @Before fun setUp() {
        AndroidKeyStoreStub.install()
        HostTunnel.install(service.port)
        // Calls to the accounts.example host go to this service's port.
        HostTunnel.route(service.port, listOf("accounts.example"))
        PlayServicesStub.install(context)
        shadowOf(context as Application).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
    }

    @After fun stop() = service.stop()

    /**
     * Registers a new account at the hosted address and persists its user, token and endpoint as
     * the current session.
     */
    private fun signIn(): AccountSessionSnapshot = runBlocking {
        val response = ApiClient().call(hosted, "/auth/register", "POST",
            JSONObject().put("email", email).put("password", AccountTestSupport.PASSWORD).put("name", "Reader"))
        AccountSessionSnapshot.persist(context, Account.fromJson(response.getJSONObject("user")), response.getString("token"), hosted)
    }

    /**
     * Runs the registration job under the pending job id, in the way the system would.
     */
    private fun runRegistration() =
        BackgroundJobs.run(context, PushRegistrationJobService::class.java, PushRegistrationScheduler.PENDING_ID)

    @Test
    fun newTokenRegistersTheDeviceAndTurningPushOffRemovesIt() {
        signIn()
        ReleaseAlertPreferences(context).save(ReleaseAlertSettings(enabled = true, autoRefresh = true, pushEnabled = true))
        val messaging = Robolectric.setupService(EvtaLioMessagingService::class.java)
        val token = PlayServicesStub.rotate()
        messaging.onNewToken(token)
        // Here, and after each registration run, the job is expected to return false.
        assertFalse(runRegistration())
        // The installation id kept in the "evtalio-push" preferences is the key under which the
        // service stores this device.
        val installation = context.getSharedPreferences("evtalio-push", Context.MODE_PRIVATE).getString("installationId", null)!!
        // The service must hold the very token that was just rotated in.
        assertEquals(token, service.pushDevices(email)[installation]?.getString("token"))
        assertTrue(PushRegistrationStore(context).status.startsWith("Hosted push registration is ready."))

        // The settings dialog saves push off and drops the local registration, as the controller does.
        ReleaseAlertPreferences(context).save(ReleaseAlertSettings(enabled = true, autoRefresh = true),
            ReleaseAlertChoiceChanges(pushEnabled = true))
        PushRegistrationManager.disableLocally(context)
        // Waits until the local reset has been carried out, before the job runs to remove the
        // device.
        BackgroundJobs.await { !PushRegistrationStore(context).resetRequired }
        assertFalse(runRegistration())
        assertTrue(service.pushDevices(email).isEmpty())
        // Turning push off also clears the token held in PlayServicesStub.
        assertNull(PlayServicesStub.token)
        assertEquals("Hosted push is off. Phone checks remain available.", PushRegistrationStore(context).status)
        // With push off, no registration job remains scheduled.
        assertFalse(PushRegistrationScheduler.needed(context))
    }

    @Test
    fun chapterPushForALibraryTitlePostsOneAlert() {
        val owner = signIn().user.id
        ReleaseAlertPreferences(context).save(ReleaseAlertSettings(enabled = true, autoRefresh = true, pushEnabled = true))
        val messaging = Robolectric.setupService(EvtaLioMessagingService::class.java)
        messaging.onNewToken(PlayServicesStub.rotate())
        assertFalse(runRegistration())
        val series = "https://asurascans.com/comics/night-walker"
        // Ten chapters are stored with highestKnownChapterNumber 10, so a push for chapter 11
        // refers to an unseen chapter.
        val chapters = (1..10).map { MangaChapter(stableId("$series/chapter/$it"), "Chapter $it", "$series/chapter/$it", it.toDouble()) }
        val manga = MangaTitle(stableId(series), "Night Walker", series, "Asura Scans", "", chapters)
        LocalStore(context).use { it.put(owner, LibraryEntry(manga, highestKnownChapterNumber = 10.0)) }

        val chapterUrl = "$series/chapter/11"
        // Builds the data map of a release push for chapter 11 of the stored title. Only its type
        // can vary.
        fun push(type: String = "library_release") = RemoteMessage(Bundle().apply {
            putString("type", type)
            putString("accountId", owner)
            putString("mangaId", manga.id)
            putString("chapterId", stableId(chapterUrl))
            putString("chapterUrl", chapterUrl)
            putString("chapterNumber", "11")
            putString("observedAt", System.currentTimeMillis().toString())
        })
        // A push with another type comes first, followed by the same release push twice. Only one
        // notification may result.
        messaging.onMessageReceived(push(type = "promotion"))
        messaging.onMessageReceived(push())
        messaging.onMessageReceived(push())

        val posted = shadowOf(context.getSystemService(NotificationManager::class.java)).allNotifications
        assertEquals(1, posted.size)
        assertEquals("New chapter 11 is listed at your source.", posted.single().extras.getString("android.text"))
        // The pushed chapter is merged into the stored entry, so its highest chapter number
        // becomes 11.
        assertEquals(11.0, LocalStore(context).use { it.entry(owner, manga.id) }!!.manga.chapters.mapNotNull { it.number }.max(), 0.0)
    }
}
