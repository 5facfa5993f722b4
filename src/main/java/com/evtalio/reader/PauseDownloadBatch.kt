/*
 * Pauses the owner's download batch through DownloadService, using the controller's Android
 * context.
 */
package com.evtalio.reader

internal class PauseDownloadBatch(
    private val controller: MangaAppController,
    private val owner: String,
    private val id: String
) {
    operator fun invoke() = DownloadService.pauseBatch(controller.context, owner, id)
}
