package com.evtalio.reader

import android.content.Context
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage

/**
 * Neither path uses the token value itself; only the registration state changes.
 */
internal class EvtaLioMessagingService : FirebaseMessagingService() {
    // Called for a new or rotated token. Re-register only while push alerts are enabled;
    // otherwise drop the local registration.
    override fun onNewToken(token: String) {
        if (ReleaseAlertPreferences(this).read().pushEnabled) {
            PushRegistrationScheduler.request(this)
        } else {
            PushRegistrationManager.disableLocally(this)
        }
    }

    override fun onMessageReceived(message: RemoteMessage) {
        // Messages with a notification payload are left to the system; only data messages are handled.
        if (message.notification != null) return

        // Failures while handling a data payload are discarded, so they never escape this
        // callback.
        runCatching {
            PushReleaseReceiver.receive(applicationContext, message.data)
        }
    }

    // Some messages were dropped. Resync if this device still owns the push registration
    // and push alerts are still eligible.
    override fun onDeletedMessages() {
        runCatching {
            // With no captured session there is nothing to resync, and this returns from
            // onDeletedMessages.
            val snapshot = AccountSessionSnapshot.capture(this) ?: return
            val registration = PushRegistrationStore(this)
            // Resync only when the stored registration belongs to the signed-in user.
            if (registration.owner == snapshot.user.id &&
                PushPolicy.eligible(
                    true,
                    snapshot.endpoint,
                    ReleaseAlertPreferences(this).read(),
                    ReleaseAlertNotifier(this).canPost()
                )
            ) {
                AccountSyncScheduler.request(this)
                ReleaseAlertScheduler.requestCheck(this)
            }
        }
    }
}
