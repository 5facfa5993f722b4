/*
 * Wraps AccountSessionSnapshot.capture for the stored context and owner as a suspend call whose
 * result may be null.
 */
package com.evtalio.reader.ui

import android.content.Context
import com.evtalio.reader.AccountSessionSnapshot

internal class AnimeLibraryEnterSession(
    private val context: Context,
    private val owner: String,
) {
    suspend operator fun invoke(): AccountSessionSnapshot? = AccountSessionSnapshot.capture(context, owner)
}
