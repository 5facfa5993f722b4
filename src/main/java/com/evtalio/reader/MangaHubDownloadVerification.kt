/*
 * Parses the MangaHub page content into a manifest on the IO dispatcher. The result is ignored if
 * the recovery is no longer current for this document. The recovery is saved only when the
 * manifest reports pagesComplete, and otherwise a notice asks the user to retry.
 */
package com.evtalio.reader

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

internal class MangaHubDownloadVerification(
    private val controller: MangaAppController,
    private val request: DownloadRecoveryRequest,
    private val document: Long,
    private val raw: String
) : suspend () -> Unit {
    override suspend fun invoke() {
        val manifest: JSONObject? = withContext(Dispatchers.IO) { mangaHubManifest(raw, request) }
        if (!controller.recoveryIsCurrent(request, document)) return
        if (manifest == null || !manifest.optBoolean("pagesComplete")) {
            controller.setNotice("MangaHub has not provided a verified copy of this chapter. If the chapter loads, wait for its pages and tap Verify chapter again.")
            return
        }
        controller.saveDownloadRecovery(request, manifest, request.chapterUrl, document)
    }
}
