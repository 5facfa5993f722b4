/*
 * Turns a stored download into a recovery request that points at the chapter page a user must
 * reopen. A download that has not itself failed but belongs to a batch is swapped for the batch's
 * unfinished download with the latest failure time. For example, failures at 100 and 250 select
 * the one at 250. The method returns null when the download is missing or the chosen record is
 * complete. MangaHub chapters go through an alias policy that rejects locked chapters, while other
 * sources have their link checked. An unusable link throws IOException, so callers can tell
 * "nothing to recover" from "cannot recover".
 */
package com.evtalio.reader

import com.evtalio.reader.source.MangaHubBrowserLoader
import com.evtalio.reader.source.SourceParser
import java.io.IOException

internal class DownloadRecoveryLookup(
    private val controller: MangaAppController,
    private val owner: String,
    private val target: DownloadRecord,
    private val endpoint: String
) {
    operator fun invoke(): DownloadRecoveryRequest? {
        // Returns null when the store no longer holds this download for the owner.
        val started = controller.store.download(owner, target.id) ?: return null
        // For a batch, recover from its most recently failed unfinished chapter.
        val record = if (started.failedAt > 0 || started.state == "failed") started
        else started.batchId.takeIf { it.isNotBlank() }
            ?.let { batchId ->
                controller.store.batch(owner, batchId)?.downloadIds?.let { controller.store.downloadsForIds(owner, it) }
                    ?.filter { it.state != "complete" && it.failedAt > 0 }
                    ?.maxByOrNull { it.failedAt }
                    ?: started
            } ?: started
        if (record.state == "complete") return null
        val catalogSite = SourceCatalog.forUrl(record.chapter.url)
        val mangaHub = catalogSite?.id == "mangahub"
        // For MangaHub, the stored manga entry is passed to the alias policy, which may change the
        // chapter that gets loaded.
        val chapter = if (mangaHub) {
            val manga = controller.store.entry(owner, record.mangaId)?.manga
            MHubCatalogAliasPolicy.downloadRequest(record, manga).also { alias ->
                if (alias.locked) throw IOException("This chapter is locked by its source.")
            }
        } else record.chapter
        // The chapter URL is used as its own base, so a link that fails the check gives null.
        val url = if (mangaHub) MangaHubBrowserLoader.chapterUrlForLoad(chapter.url)
        else SourceParser.safeUrl(chapter.url, chapter.url)
        if (url == null) {
            throw IOException("This download no longer has a valid chapter link. Open the title to find the chapter.")
        }
        return DownloadRecoveryRequest(owner, endpoint, record, url, mangaHub)
    }
}
