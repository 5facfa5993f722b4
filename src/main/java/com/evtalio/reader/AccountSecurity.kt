/*
 * Turns an account-security JSON reply into a record of the email, its flags and up to 40 devices,
 * cutting every string field to a fixed length.
 */
package com.evtalio.reader

import org.json.JSONArray
import org.json.JSONObject

internal data class AccountSecurity(
    val email: String,
    val verified: Boolean,
    val mailAvailable: Boolean,
    val devices: List<AccountDevice>
) {
    companion object {
        fun fromJson(value: JSONObject) = AccountSecurity(
            email = value.optString("email").take(254),
            verified = value.optBoolean("emailVerified"),
            mailAvailable = value.optBoolean("mailAvailable"),
            devices = value.optJSONArray("devices")?.objects()?.take(40)?.map { device ->
                AccountDevice(
                    id = device.optString("id").take(100),
                    name = device.optString("name").take(80),
                    description = device.optString("description").take(300),
                    lastActive = device.optString("lastActive").take(64),
                    current = device.optBoolean("current")
                )
            }.orEmpty()
        )
    }
}
