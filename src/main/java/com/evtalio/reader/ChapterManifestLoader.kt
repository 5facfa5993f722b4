/*
 * Loads a chapter manifest as JSON from the personal library or the source engine, chosen by the
 * personal flag.
 */
package com.evtalio.reader

import com.evtalio.reader.source.SourceEngine

import kotlin.jvm.internal.Ref

import org.json.JSONObject

internal class ChapterManifestLoader(
    private val personal: Boolean,
    private val service: DownloadService,
    private val account: String,
    private val record: Ref.ObjectRef<DownloadRecord>,
    private val requested: MangaChapter,
) {
    suspend fun load(): JSONObject = if (personal) {
        // Reads the shared ref at call time, so the record's current chapter is used.
        PersonalLibraryClient(service).loadChapter(account, record.element.chapter)
    } else {
        SourceEngine(service).loadChapter(requested.url)
    }
}
