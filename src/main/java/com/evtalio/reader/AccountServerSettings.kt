/*
 * Returns the endpoint that AccountEndpointPolicy picks from the saved apiBase, and on the first
 * call records a one-time migration flag. @Synchronized runs concurrent callers one at a time, so
 * a later caller sees the flag the first one committed.
 */
package com.evtalio.reader

import android.content.SharedPreferences

internal object AccountServerSettings {
    private const val HOSTED_MIGRATION = "hostedAccountEndpointMigrated"
    @Synchronized fun endpoint(settings: SharedPreferences, privateSession: SharedPreferences): String {
        val saved = settings.getString("apiBase", null)
        val hostedMigrated = settings.getBoolean(HOSTED_MIGRATION, false)
        val endpoint = AccountEndpointPolicy.resolve(saved, AccountEndpointPolicy.HOSTED_ENDPOINT, hostedMigrated)
        // One-time migration: drop the stored sign-in when landing on the hosted endpoint
        if (!hostedMigrated) {
            if (endpoint.trim().trimEnd('/') == AccountEndpointPolicy.HOSTED_ENDPOINT) {
                privateSession.edit().clear().commit()
            }
            settings.edit().putBoolean(HOSTED_MIGRATION, true).apply {
                // apiBase is rewritten only when a value was saved and the policy resolved it to
                // something else; an absent value stays absent.
                if (saved != null && saved != endpoint) putString("apiBase", endpoint)
            }.commit()
        }
        return endpoint
    }
}
