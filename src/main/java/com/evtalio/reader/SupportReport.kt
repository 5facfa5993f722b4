/*
 * Holds one support report as an immutable record and converts it to and from org.json objects.
 * payload() builds the fields sent to the service, and toJson() extends that object with owner,
 * endpoint, state and timestamps, which fromJson() reads back.
 */
package com.evtalio.reader

import org.json.JSONException
import org.json.JSONObject

data class SupportReport(
    val clientId: String,
    val owner: String,
    val endpoint: String,
    val category: String,
    val message: String,
    val details: SupportReportContext,
    val appVersion: String,
    val appBuild: Int,
    val createdAt: Long,
    val state: String = "queued",
    val receivedAt: Long = 0,
    val lastError: String = ""
) {
    /**
     * Any state other than the four listed, including the default "queued", shows the
     * waiting-for-connection label.
     */
    val statusLabel: String
        get() = when (state) {
            "sent" -> "Sent to account service"
            "draft" -> "Draft"
            "needs_attention" -> "Needs review"
            "needs_sign_in" -> "Sign in to send"
            else -> "Waiting for connection"
        }

    /**
     * Owner, endpoint, state and timestamps are left out, so only report content and app version
     * reach the request body.
     */
    fun payload(): JSONObject = JSONObject()
        .put("clientId", clientId)
        .put("category", category)
        .put("message", message)
        .put("appVersion", appVersion)
        .put("appBuild", appBuild)
        .put("details", details.toJson())

    fun toJson(): JSONObject = payload()
        .put("owner", owner)
        .put("endpoint", endpoint)
        .put("createdAt", createdAt)
        .put("state", state)
        .put("receivedAt", receivedAt)
        .put("lastError", lastError)

    companion object {
        // Missing endpoint, receivedAt and lastError become empty or zero, state becomes "queued"
        // and details an empty object; any other missing key throws JSONException.
        @Throws(JSONException::class)
        fun fromJson(value: JSONObject) = SupportReport(
            clientId = value.getString("clientId"),
            owner = value.getString("owner"),
            endpoint = value.optString("endpoint"),
            category = value.getString("category"),
            message = value.getString("message"),
            details = SupportReportContext.fromJson(value.optJSONObject("details") ?: JSONObject()),
            appVersion = value.getString("appVersion"),
            appBuild = value.getInt("appBuild"),
            createdAt = value.getLong("createdAt"),
            state = value.optString("state", "queued"),
            receivedAt = value.optLong("receivedAt"),
            lastError = value.optString("lastError")
        )
    }
}
