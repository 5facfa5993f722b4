/*
 * Decides whether freshly loaded library data actually differs from what is already held.
 */
package com.evtalio.reader

object LibraryPublicationPolicy {
    /**
     * When the lists are equal by content, the earlier instance is returned.
     */
    fun <T> reuse(previous: List<T>, loaded: List<T>): List<T> =
        if (previous == loaded) previous else loaded

    fun remoteUnchanged(
        currentPayload: String,
        currentRevision: Long,
        currentDirty: Boolean,
        currentDeleted: Boolean,
        nextPayload: String,
        nextRevision: Long,
        nextDirty: Boolean
    ): Boolean =
        !currentDirty && !currentDeleted && !nextDirty && currentRevision == nextRevision && currentPayload == nextPayload
}
