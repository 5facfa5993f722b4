/*
 * Publishes user id and endpoint pairs to collectors of confirmed, only while the notifying
 * session is current.
 */
package com.evtalio.reader

import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.asSharedFlow

object AnimeLibraryChanges {
    /**
     * Holds up to 32 pending pairs for slow collectors; after that, tryEmit drops the pair.
     */
    private val mutable = MutableSharedFlow<Pair<String, String>>(extraBufferCapacity = 32)
    val confirmed: SharedFlow<Pair<String, String>> = mutable.asSharedFlow()

    internal fun notify(session: AccountSessionSnapshot) {
        if (session.isCurrent()) mutable.tryEmit(session.user.id to session.endpoint)
    }
}
