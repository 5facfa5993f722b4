/*
 * Returns pending change count, last successful sync time and error for one account.
 */
package com.evtalio.reader

internal fun MangaAppController.snapshotSyncState(owner:String,endpoint:String):Triple<Int,Long,String> =

        Triple(store.dirtyCount(owner),syncState.lastSuccess(owner,endpoint),syncState.error(owner,endpoint))
