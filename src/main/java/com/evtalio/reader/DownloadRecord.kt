/*
 * Holds one chapter download's state, progress, saved pages and failure details, and converts it
 * to and from a JSONObject, with fromJson reading the same keys toJson writes.
 */
package com.evtalio.reader

import org.json.JSONArray
import org.json.JSONObject

data class DownloadRecord(
    val id: String,
    val mangaId: String,
    val mangaTitle: String,
    val chapter: MangaChapter,
    val state: String,
    val progress: Int = 0,
    val total: Int = 0,
    val localPages: List<String> = emptyList(),
    val error: String = "",
    val batchId: String = "",
    val queueOrder: Int = 0,
    val httpStatus: Int = 0,
    val failureStage: String = "",
    val failureHost: String = "",
    val failedAt: Long = 0L
) {
    /**
     * The chapter is nested as its own object and localPages is written as an array, so fromJson
     * can rebuild both.
     */
    fun toJson() = JSONObject().put("id", id).put("mangaId", mangaId).put("mangaTitle", mangaTitle).put("chapter", chapter.toJson()).put("state", state).put("progress", progress).put("total", total).put("localPages", JSONArray(localPages)).put("error", error).put("batchId", batchId).put("queueOrder", queueOrder).put("httpStatus", httpStatus).put("failureStage", failureStage).put("failureHost", failureHost).put("failedAt", failedAt)

    companion object {
        // Only id, mangaId and chapter are required, and a missing one throws JSONException; other
        // keys fall back to empty strings or zero, and a missing localPages array is read as an
        // empty one. Arguments are positional, so they must keep the constructor's order.
        fun fromJson(j: JSONObject) = DownloadRecord(j.getString("id"), j.getString("mangaId"), j.optString("mangaTitle"), MangaChapter.fromJson(j.getJSONObject("chapter")), j.optString("state"), j.optInt("progress"), j.optInt("total"), (j.optJSONArray("localPages") ?: JSONArray()).strings(), j.optString("error"), j.optString("batchId"), j.optInt("queueOrder"), j.optInt("httpStatus"), j.optString("failureStage"), j.optString("failureHost"), j.optLong("failedAt"))
    }
}
