/*
 * Reads the stored library entries for one owner from the store.
 */
package com.evtalio.reader

internal fun MangaAppController.loadLibraryEntries(owner:String)=store.entries(owner)
