/*
 * Counts describing what a backup restore would add, merge, update or remove.
 */
package com.evtalio.reader

data class BackupRestorePreview(
    val added: Int,
    val merged: Int,
    val newerPositions: Int,
    val bookmarksAdded: Int,
    val removedRecords: Int
)
