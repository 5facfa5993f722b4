/*
 * Keeps a live status message for each owner's library check in a StateFlow that observers
 * collect. The expected order of calls is queued, then started, then finished. Every change
 * replaces the map with a new copy, so collectors always receive a new value. Each change is also
 * synchronized, so concurrent callers cannot lose one another's updates.
 */
package com.evtalio.reader

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

object ReleaseCheckFeedback {
    private const val MAX_OWNERS = 8
    private val updates = MutableStateFlow<Map<String, ReleaseCheckFeedbackState>>(emptyMap())
    val states: StateFlow<Map<String, ReleaseCheckFeedbackState>> = updates.asStateFlow()

    @Synchronized
    fun queued(owner: String) {
        // A missing entry counts as not running, so a queue notice never overwrites a check that
        // is already in progress.
        if (updates.value[owner]?.running != true) {
            put(owner, ReleaseCheckFeedbackState(message = "Library check queued. Android will run it when your connection allows."))
        }
    }

    @Synchronized
    fun started(owner: String) {
        put(owner, ReleaseCheckFeedbackState(running = true, message = "Checking your library for new chapters…"))
    }

    @Synchronized
    fun finished(owner: String, message: String) {
        put(
            owner,
            ReleaseCheckFeedbackState(
                running = false,
                completedAt = System.currentTimeMillis().coerceAtLeast(1),
                message = message.trim().take(500).ifBlank { "The check ended without a status message. See the saved library-check status." },
            ),
        )
    }

    @Synchronized
    fun clearOwner(owner: String) {
        updates.value = updates.value - owner
    }

    @Synchronized
    fun retainOwner(owner: String?) {
        // A null owner clears every entry. Any other owner keeps only its own entry, if it has
        // one.
        updates.value = owner?.let { account -> updates.value.filterKeys { it == account } }.orEmpty()
    }

    // Invalid owner ids are ignored; the oldest owners are dropped past MAX_OWNERS.
    private fun put(owner: String, state: ReleaseCheckFeedbackState) {
        if (owner.isBlank() || owner.length > 128) return
        val next = LinkedHashMap(updates.value)
        // Removing the owner before re-adding it moves it to the end of the map, so "oldest" means
        // least recently updated. For example, updating a ninth distinct owner evicts the one
        // updated longest ago.
        next.remove(owner)
        next[owner] = state
        while (next.size > MAX_OWNERS) next.remove(next.keys.first())
        updates.value = next.toMap()
    }
}
