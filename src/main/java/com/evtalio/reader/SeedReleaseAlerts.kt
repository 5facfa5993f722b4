package com.evtalio.reader

/**
 * use closes the ledger even when seeding throws.
 */
private fun MangaAppController.seedReleaseAlerts(owner:String,entries:List<LibraryEntry>){ReleaseAlertLedger(context).use{it.seed(owner,entries)} }
