/*
 * Seeds the release alert ledger for an owner, closing it afterward.
 */
package com.evtalio.reader

internal fun MangaAppController.seedReleaseAlerts(owner:String,entries:List<LibraryEntry>){ReleaseAlertLedger(context).use{it.seed(owner,entries)} }
