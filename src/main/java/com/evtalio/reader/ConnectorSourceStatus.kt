/*
 * Describes the hosted check state of one source: overall status, reading and image observations,
 * and scheduling timestamps. isStale feeds needsAttention and the report's "Last passed" wording.
 * canCheckOnPhone gates running the check on the phone, and toJson serializes the state.
 */
package com.evtalio.reader

import org.json.JSONObject

data class ConnectorSourceStatus(
    val source: SourceSite,
    val mode: String,
    val status: ConnectorHealth,
    val message: String,
    val checkedAt: Long?,
    val lastSuccessAt: Long?,
    val nextCheckAt: Long?,
    val reading: ConnectorObservation,
    val images: ConnectorObservation,
    val sampleChapterUrl: String?,
    val androidCheckMode: String,
    val awaitingLibrarySync: Boolean = false,
) {
    /**
     * Stale when any of the three checks passes its limit, which is 12 for the overall and reading
     * checks and 48 for images.
     */
    fun isStale(now: Long) =
        ConnectorStatusPolicy.stale(checkedAt, now, 12) ||
            ConnectorStatusPolicy.stale(reading.checkedAt, now, 12) ||
            ConnectorStatusPolicy.stale(images.checkedAt, now, 48)

    /**
     * Sources in website_only mode never need attention; any other mode does when it is not
     * WORKING or is stale.
     */
    fun needsAttention(now: Long) = mode != "website_only" && (status != ConnectorHealth.WORKING || isStale(now))

    /**
     * All conditions must hold, including a sample chapter URL to test against, and mangafire is
     * always excluded.
     */
    val canCheckOnPhone
        get() = source.nativeAllowed && source.id != "mangafire" &&
            mode == "native" && androidCheckMode == "native" && sampleChapterUrl != null

    /**
     * Missing times are written as JSON null, and offline is always a fixed not_checked entry that
     * no field affects.
     */
    fun toJson() = JSONObject()
        .put("id", source.id)
        .put("name", source.name)
        .put("url", source.url)
        .put("mode", mode)
        .put("status", status.value)
        .put("message", message)
        .put("checkedAt", checkedAt ?: JSONObject.NULL)
        .put("lastSuccessAt", lastSuccessAt ?: JSONObject.NULL)
        .put("nextCheckAt", nextCheckAt ?: JSONObject.NULL)
        .put("reading", reading.toJson())
        .put("images", images.toJson())
        .put("offline", JSONObject().put("status", "not_checked").put("message", "Hosted checks do not verify offline reading on this phone."))
        .put("sampleChapterUrl", sampleChapterUrl ?: JSONObject.NULL)
        .put("androidCheckMode", androidCheckMode)
}
