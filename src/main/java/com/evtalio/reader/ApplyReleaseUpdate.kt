/*
 * Merges fetched release metadata into one stored library entry and reports the merged entry,
 * whether it changed, and whether its last release time advanced.
 */
package com.evtalio.reader

import com.evtalio.reader.source.SourceParser
import kotlinx.coroutines.ensureActive
import org.json.JSONArray
import org.json.JSONObject
import kotlin.coroutines.coroutineContext

internal suspend fun MangaAppController.applyReleaseUpdate(owner:String,id:String,url:String,metadata:JSONObject,endpoint:String):Triple<LibraryEntry,Boolean,Boolean>?{

            val currentEntry=store.entry(owner,id) ?: return null

            // Personal URLs compare as stored; others pass through safeUrl, and a null result
            // fails the match below.
            val currentEntryUrl=if(currentEntry.manga.url.startsWith("evtalio-personal:")) currentEntry.manga.url else SourceParser.safeUrl(currentEntry.manga.url,currentEntry.manga.url)

            if(currentEntryUrl!=url) return null

            val chapters=(metadata.optJSONArray("chapters") ?: JSONArray()).objects().map { MangaChapter.fromJson(it) }.distinctBy { it.id }

            coroutineContext.ensureActive()

            // Rechecked after the suspension, so a result fetched for a previous account or
            // endpoint is discarded.
            return if(owner!=accountId||endpoint!=apiBase) null else store.mergeReleaseCatalog(owner,id,currentEntry.manga.url,chapters,metadata.optString("coverUrl"),System.currentTimeMillis(),metadata.optBoolean("catalogComplete",true),metadata.optString("seriesStatus"))?.let{updated->Triple(updated,updated!=currentEntry,updated.lastReleaseAt>currentEntry.lastReleaseAt)}

        }
