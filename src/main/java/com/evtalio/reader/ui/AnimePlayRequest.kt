/*
 * A data holder that pairs an AnimeClassic item with an AccountSessionSnapshot, with generated
 * equality and copy.
 */
package com.evtalio.reader.ui

import com.evtalio.reader.AccountSessionSnapshot
import com.evtalio.reader.AnimeClassic

internal data class AnimePlayRequest(
    val item: AnimeClassic,
    val session: AccountSessionSnapshot,
)
