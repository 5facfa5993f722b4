/*
 * Keeps this device's hosted chapter-push registration in line with the signed-in account, the
 * alert settings and notification permission, by starting or stopping the Firebase messaging SDK
 * and registering or removing the device with the account service. The locked sections of
 * reconcile, disableLocally and signOut share one mutex, so they never run at the same time.
 * PushRegistrationStore holds the shared state: a pending resetRequired flag forces an SDK
 * teardown before anything else, while the stored binding, token hash and acknowledgement time
 * decide whether a new PUT is needed.
 */
package com.evtalio.reader

import android.content.Context
import com.google.android.gms.common.ConnectionResult
import com.google.android.gms.common.GoogleApiAvailabilityLight
import com.google.android.gms.tasks.Tasks
import com.google.firebase.messaging.FirebaseMessaging
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import org.json.JSONObject
import java.util.concurrent.TimeUnit

object PushRegistrationManager {
    /**
     * SupervisorJob keeps one failed background job from cancelling the scope, so later launches
     * still run.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private val gate = Mutex()

    /**
     * Returns true when work is left over and should be retried: a cleanup that failed, an
     * exception, or state that changed while a request was running. It returns false when nothing
     * more can be done now.
     */
    suspend fun reconcile(context: Context): Boolean = gate.withLock {
        val appContext = context.applicationContext
        val store = PushRegistrationStore(appContext)
        val account = AccountSessionSnapshot.capture(appContext)
        val settings = ReleaseAlertPreferences(appContext).read()
        val permission = ReleaseAlertNotifier(appContext).canPost()
        // A pending reset must finish first; if the token cannot be deleted, the method returns
        // early and reports a retry.
        if (store.resetRequired) {
            if (!stopSdk(appContext)) {
                store.status("Hosted push is off locally; device cleanup will retry.")
                return@withLock true
            }
            store.resetRequired(false)
        }
        val register = PushPolicy.eligible(account != null, account?.endpoint.orEmpty(), settings, permission)
        if (!register) {
            // When push is not eligible, the SDK is stopped every time, and a failed stop alone is
            // enough to report a pending cleanup.
            var cleanupPending = !stopSdk(appContext)
            if (store.hasBinding && account != null && PushPolicy.hosted(account.endpoint)) {
                if (store.owner == account.user.id) {
                    // The server is asked to forget the device only for the binding's own owner
                    // and only while that session is still current. The binding is cleared only if
                    // the session is still current after the DELETE.
                    if (account.isCurrent()) {
                        try {
                            ApiClient().call(
                                account.endpoint,
                                "/push/device",
                                "DELETE",
                                JSONObject().put("installationId", store.existingInstallation),
                                account.token
                            )
                            if (account.isCurrent()) store.clearBinding()
                        } catch (_: Exception) {
                            // The device removal will be retried later.
                            cleanupPending = true
                        }
                    }
                }
            } else if (account == null || !PushPolicy.hosted(account.endpoint)) {
                // With no account or a non-hosted endpoint, there is no hosted server to notify,
                // so only the local binding is dropped.
                store.clearBinding()
            }
            // The first failing condition sets the message. For example, a signed-out user with
            // push turned off sees the push-off text, not the sign-in text.
            store.status(
                when {
                    !settings.pushEnabled -> "Hosted push is off. Phone checks remain available."
                    account == null -> "Sign in to your hosted account to register chapter push."
                    !PushPolicy.hosted(account.endpoint) -> "Hosted push uses the main EvtaLio account service. Phone checks remain available."
                    !permission -> "Allow New library chapters notifications in Android settings to use hosted push."
                    else -> "Chapter alerts are off. Turn on Notify me about new chapters to use hosted push."
                }
            )
            return@withLock cleanupPending
        }
        val session = account!!
        val availability = GoogleApiAvailabilityLight.getInstance().isGooglePlayServicesAvailable(appContext)
        // Returns false because retrying will not help while Play services is missing; the status
        // explains this instead.
        if (availability != ConnectionResult.SUCCESS) {
            store.status("Google Play services is unavailable. Phone chapter checks remain available.")
            return@withLock false
        }
        try {
            val messaging = FirebaseMessaging.getInstance()
            messaging.isAutoInitEnabled = false
            messaging.setDeliveryMetricsExportToBigQuery(false)
            messaging.setNotificationDelegationEnabled(false)
            // sdkStarted is recorded before the token fetch, so stopSdk will still delete a token
            // even if the fetch below throws.
            store.sdkStarted(true)
            // Blocks for up to 30 seconds; a timeout or failure goes to the catch block and is
            // reported as pending.
            val token = Tasks.await(messaging.token, 30, TimeUnit.SECONDS)
            require(PushPolicy.validToken(token))
            val latest = AccountSessionSnapshot.capture(appContext)
            // After the wait, the session or settings may have changed, so the result is dropped
            // and a later run redoes the work.
            if (store.resetRequired || !session.isCurrent() || latest?.user?.id != session.user.id) return@withLock true
            val currentSettings = ReleaseAlertPreferences(appContext).read()
            if (!PushPolicy.eligible(true, session.endpoint, currentSettings, ReleaseAlertNotifier(appContext).canPost())) {
                return@withLock true
            }
            // The bearer token enters the binding only through stableId. A new user, endpoint or
            // bearer token gives a new binding value.
            val binding = stableId("${session.user.id}|${session.endpoint}|${stableId(session.token)}")
            val tokenHash = stableId(token)
            val now = System.currentTimeMillis()
            // The PUT is skipped while the stored binding, token hash and acknowledgement time
            // still satisfy PushPolicy.
            if (!PushPolicy.needsRegistration(binding, tokenHash, store.binding, store.tokenHash, store.acknowledgedAt, now)) {
                return@withLock false
            }
            val acknowledgement = ApiClient().call(
                session.endpoint,
                "/push/device",
                "PUT",
                JSONObject()
                    .put("installationId", store.installation())
                    .put("token", token)
                    .put("enabled", true)
                    .put("platform", "android")
                    .put("appVersion", "0.3.24"),
                session.token
            )
            // A reset, a session change or push being turned off during the PUT means the server
            // reply is not recorded.
            if (store.resetRequired || !session.isCurrent() || !ReleaseAlertPreferences(appContext).read().pushEnabled) {
                return@withLock true
            }
            val accepted = acknowledgement.optBoolean("registered") &&
                    acknowledgement.optBoolean("enabled")
            // A reply that is not both registered and enabled throws here, which ends in the
            // pending status and true.
            check(accepted)
            // These stored values are what needsRegistration compares against on the next run.
            store.acknowledge(session.user.id, binding, tokenHash, now)
            store.status(
                if (acknowledgement.optString("status") == "ready") {
                    "Hosted push registration is ready. Delivery can still be delayed by your connection or Android."
                } else {
                    "Hosted push registration was saved; the hosted sender is not ready yet. Phone checks remain available."
                }
            )
            false
        } catch (_: Exception) {
            store.status("Hosted push registration is pending and will retry. Phone checks remain available.")
            true
        }
    }

    /**
     * resetRequired is set before the job launches, so any reconcile that takes the lock first
     * still tears the SDK down.
     */
    fun disableLocally(context: Context) {
        val appContext = context.applicationContext
        PushRegistrationStore(appContext).resetRequired(true)
        scope.launch {
            gate.withLock {
                val store = PushRegistrationStore(appContext)
                if (store.resetRequired && stopSdk(appContext)) {
                    store.resetRequired(false)
                }
                PushRegistrationScheduler.request(appContext)
            }
        }
    }

    /**
     * The installation id is read before clearBinding resets it, so the background DELETE can
     * still name this device.
     */
    fun signOut(context: Context, endpoint: String, bearer: String) {
        val appContext = context.applicationContext
        val store = PushRegistrationStore(appContext)
        val installation = store.existingInstallation
        store.clearBinding(resetInstallation = true)
        store.resetRequired(true)
        store.status("Hosted push is off while signed out.")
        scope.launch {
            gate.withLock {
                if (store.resetRequired && stopSdk(appContext)) {
                    store.resetRequired(false)
                }
                // Uses the endpoint and bearer passed in, since no current session exists after
                // sign-out. runCatching discards any failure of this best-effort DELETE.
                if (installation != null && bearer.isNotBlank() && PushPolicy.hosted(endpoint)) {
                    runCatching {
                        ApiClient().call(
                            endpoint,
                            "/push/device",
                            "DELETE",
                            JSONObject().put("installationId", installation),
                            bearer
                        )
                    }
                }
                PushRegistrationScheduler.request(appContext)
            }
        }
    }

    /**
     * Returns true if the SDK never started or its token was deleted within 20 seconds. Any
     * failure returns false and leaves sdkStarted set, so a later call tries again.
     */
    internal fun stopSdk(context: Context): Boolean {
        val store = PushRegistrationStore(context)
        if (!store.sdkStarted) return true
        return runCatching {
            val messaging = FirebaseMessaging.getInstance()
            messaging.isAutoInitEnabled = false
            Tasks.await(messaging.deleteToken(), 20, TimeUnit.SECONDS)
            store.sdkStarted(false)
            true
        }.getOrDefault(false)
    }
}
