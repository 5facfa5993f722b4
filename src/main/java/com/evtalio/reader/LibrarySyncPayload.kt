/*
 * Shapes a local library row for upload and checks whether its latest-chapter summary still needs
 * sending to the account.
 */
package com.evtalio.reader

import org.json.JSONArray
import org.json.JSONObject

object LibrarySyncPayload {
    fun prepare(local: JSONObject): JSONObject {
        val entry = LibraryEntry.fromJson(local)
        val retainedRelease = LibraryReleasePolicy.preserveReleaseTime(entry, prior = null)
        // Reparsing the text gives a separate copy, so the caller's object is left unchanged.
        return JSONObject(local.toString()).apply {
            remove("_deleted")
            put("highestKnownChapterNumber", retainedRelease.highestKnownChapterNumber)
            put("latestChapter", LibraryChapterSummary.json(LibraryChapterSummary.current(entry)))
            getJSONObject("manga").apply {
                put("chapters", JSONArray())
                // Paths starting with / or file: only resolve on this device, so the cover is
                // blanked.
                if (optString("coverUrl").startsWith("/") || optString("coverUrl").startsWith("file:")) put("coverUrl", "")
            }
        }
    }

    fun needsSummarySync(local: JSONObject, remote: JSONObject): Boolean {
        val localEntry = LibraryEntry.fromJson(local)
        val current = LibraryChapterSummary.current(localEntry)
        if (current == null) return false
        val remoteLatest = LibraryChapterSummary.parse(
            remote.optJSONObject("latestChapter"),
            MangaTitle.fromJson(remote.getJSONObject("manga")),
        )
        // A summary goes up when the account has none, or has a different one whose number is not
        // higher than the local one.
        return remoteLatest == null ||
            (!(remoteLatest.number!! > current.number!!) && current != remoteLatest)
    }
}
