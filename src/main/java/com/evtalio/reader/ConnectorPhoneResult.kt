/*
 * Holds one source's connector check as run on the phone and converts it to and from JSON. parse
 * returns null when sourceId is not in SourceCatalog or checkedAt is not positive. The three
 * health fields go through ConnectorHealth.parse, and the message goes through
 * ConnectorStatusPolicy.text.
 */
package com.evtalio.reader

import org.json.JSONObject

data class ConnectorPhoneResult(
    val sourceId: String,
    val checkedAt: Long,
    val status: ConnectorHealth,
    val reading: ConnectorHealth,
    val images: ConnectorHealth,
    val message: String,
) {
    fun toJson() = JSONObject()
        .put("sourceId", sourceId)
        .put("checkedAt", checkedAt)
        .put("status", status.value)
        .put("reading", reading.value)
        .put("images", images.value)
        .put("message", message)

    companion object {
        fun parse(j: JSONObject): ConnectorPhoneResult? {
            val id = j.optString("sourceId").takeIf { item -> SourceCatalog.entries.any { it.id == item } } ?: return null
            // optLong yields 0 for a missing or non-numeric field, so the positive check also
            // drops records that have no time.
            val time = j.optLong("checkedAt").takeIf { it > 0 } ?: return null
            return ConnectorPhoneResult(
                id,
                time,
                ConnectorHealth.parse(j.optString("status")),
                ConnectorHealth.parse(j.optString("reading")),
                ConnectorHealth.parse(j.optString("images")),
                ConnectorStatusPolicy.text(j.optString("message")),
            )
        }
    }
}
