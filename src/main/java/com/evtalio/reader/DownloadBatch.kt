/*
 * Records one manga's queued chapter downloads as a batch worked in groups of 10, with progress
 * kept in nextBatch and a JSON round trip for storage.
 */
package com.evtalio.reader

import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

data class DownloadBatch(
    val id: String,
    val mangaId: String,
    val mangaTitle: String,
    val downloadIds: List<String>,
    val state: String = "queued",
    val createdAt: Long = System.currentTimeMillis(),
    val nextBatch: Int = 0,
    val error: String = "",
) {
    val total: Int get() = downloadIds.size
    /**
     * Ceiling division: 25 ids give 3 groups, and an empty list gives 0, so the progress message
     * then reads group 0 of 0.
     */
    val batchCount: Int get() = (total + 9) / 10

    /**
     * Names the group of 10 the queue is working on, e.g. "Title: group 2 of 3".
     */
    fun progressMessage(): String = "$mangaTitle: group ${(nextBatch + 1).coerceAtMost(batchCount)} of $batchCount"

    fun toJson(): JSONObject = JSONObject()
        .put("id", id)
        .put("mangaId", mangaId)
        .put("mangaTitle", mangaTitle)
        .put("downloadIds", JSONArray(downloadIds))
        .put("state", state)
        .put("createdAt", createdAt)
        .put("nextBatch", nextBatch)
        .put("error", error)

    companion object {
        // Only id and mangaId are required and throw JSONException when missing; a missing state
        // reads as paused, not the constructor's queued, and missing numbers read as 0.
        @Throws(JSONException::class)
        fun fromJson(j: JSONObject) = DownloadBatch(
            id = j.getString("id"),
            mangaId = j.getString("mangaId"),
            mangaTitle = j.optString("mangaTitle"),
            downloadIds = (j.optJSONArray("downloadIds") ?: JSONArray()).strings(),
            state = j.optString("state", "paused"),
            createdAt = j.optLong("createdAt"),
            nextBatch = j.optInt("nextBatch"),
            error = j.optString("error"),
        )
    }
}
