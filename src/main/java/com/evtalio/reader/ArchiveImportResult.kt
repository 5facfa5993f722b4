/*
 * Bundles an imported title with its download records and keyed JSON manifests.
 */
package com.evtalio.reader

import org.json.JSONObject

data class ArchiveImportResult(
    val manga: MangaTitle,
    val records: List<DownloadRecord>,
    val manifests: Map<String, JSONObject>
)
