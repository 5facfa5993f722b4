// Stand-in (not the app's code) for Google Play services on the test device, which Robolectric has not. The app keeps
// the real firebase-messaging client; this supplies what Play services would: the availability answer (a Robolectric
// shadow of GoogleApiAvailabilityLight) and the registration token, handed to FirebaseMessaging through Firebase's own
// instance-id plug (FirebaseInstanceIdInternal), registered like the merged manifest would register it. Tests use
// @Config(shadows = [PlayServicesStub.Availability::class], instrumentedPackages = ["com.google.android.gms.common"])
// and call install(context) first; the host hands a new token to the messaging service itself (onNewToken).
package com.evtalio.stubs

import android.content.Context
import android.content.pm.ServiceInfo
import android.os.Bundle
import com.google.android.gms.common.ConnectionResult
import com.google.android.gms.common.GoogleApiAvailabilityLight
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import com.google.firebase.FirebaseApp
import com.google.firebase.FirebaseOptions
import com.google.firebase.components.Component
import com.google.firebase.components.ComponentDiscoveryService
import com.google.firebase.components.ComponentRegistrar
import com.google.firebase.iid.internal.FirebaseInstanceIdInternal
import java.security.SecureRandom
import java.util.UUID
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements

object PlayServicesStub {
    /** The token Play services holds for this app; null until one is requested or after it was deleted. */
    @Volatile var token: String? = null
    private val installation = UUID.randomUUID().toString()
    private val random = SecureRandom()

    /** Starts Firebase for the app as the merged manifest would, with this stand-in as the token source. */
    fun install(context: Context) {
        token = null
        val registrars = Bundle().apply {
            listOf(
                "com.google.firebase.messaging.FirebaseMessagingRegistrar",
                "com.google.firebase.installations.FirebaseInstallationsRegistrar",
                Registrar::class.java.name,
            ).forEach { putString("com.google.firebase.components:$it", ComponentRegistrar::class.java.name) }
        }
        shadowOf(context.packageManager).addOrUpdateService(ServiceInfo().apply {
            packageName = context.packageName
            name = ComponentDiscoveryService::class.java.name
            metaData = registrars
        })
        FirebaseApp.clearInstancesForTest()
        FirebaseApp.initializeApp(context, FirebaseOptions.Builder()
            .setApplicationId("1:000000000000:android:0000000000000000")
            .setApiKey("placeholder-api-key")
            .setProjectId("evtalio-placeholder")
            .setGcmSenderId("000000000000")
            .build())
    }

    /** Play services rotates the token, as it does on reinstall or data clear; returns the new one. */
    fun rotate(): String = newToken().also { token = it }

    private fun newToken(): String = "stub" + installation.take(8) + ":APA91b" +
        ByteArray(96).also(random::nextBytes).joinToString("") { "%02x".format(it) }

    class InstanceId : FirebaseInstanceIdInternal {
        override fun getId(): String = installation
        override fun getToken(): String? = PlayServicesStub.token
        override fun getTokenTask(): Task<String> = Tasks.forResult(synchronized(this) { PlayServicesStub.token ?: rotate() })
        override fun deleteToken(senderId: String, scope: String) { PlayServicesStub.token = null }
        override fun addNewTokenListener(listener: FirebaseInstanceIdInternal.NewTokenListener) = Unit
    }

    class Registrar : ComponentRegistrar {
        override fun getComponents(): List<Component<*>> =
            listOf(Component.builder(FirebaseInstanceIdInternal::class.java).factory { InstanceId() }.build())
    }

    @Implements(GoogleApiAvailabilityLight::class)
    class Availability {
        @Implementation
        fun isGooglePlayServicesAvailable(context: Context): Int = ConnectionResult.SUCCESS
    }
}
