/*
 * Groups the inputs for browsing an anime source: an optional source, the account session
 * snapshot, and an optional initial continue request that defaults to null.
 */
package com.evtalio.reader.ui

import com.evtalio.reader.AccountSessionSnapshot
import com.evtalio.reader.AnimeContinueRequest
import com.evtalio.reader.AnimeSource

internal data class AnimeSourceBrowseRequest(
    val source: AnimeSource?,
    val session: AccountSessionSnapshot,
    val initialRequest: AnimeContinueRequest? = null,
)
