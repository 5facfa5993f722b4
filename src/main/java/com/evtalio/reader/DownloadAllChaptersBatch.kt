package com.evtalio.reader

import kotlin.jvm.internal.Ref

internal class DownloadAllChaptersBatch(
    private val controller: MangaAppController,
    private val owner: String,
    private val resolved: Ref.ObjectRef<MangaTitle>,
    private val eligible: List<MangaChapter>,
) {
    /**
     * The title is read from the ref at call time. Null when the store queues nothing.
     */
    operator fun invoke(): DownloadBatch? =
        controller.store.enqueueBatch(owner, resolved.element, eligible)
}
