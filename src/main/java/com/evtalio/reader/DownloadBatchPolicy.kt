/*
 * Splits download ids into batches and judges their progress from a map of id to state, in which
 * only "complete" and "failed" count as finished. shouldPauseQueue separately matches error text
 * that should stop the queue.
 */
package com.evtalio.reader

object DownloadBatchPolicy {
    const val BATCH_SIZE = 10
    const val MAX_CONCURRENT_CHAPTERS = 2

    /**
     * Duplicates are dropped before chunking, so 25 distinct ids give groups of 10, 10 and 5.
     */
    fun groups(ids: List<String>): List<List<String>> = ids.distinct().chunked(BATCH_SIZE)

    fun isSettled(
        ids: List<String>,
        states: Map<String, String>,
    ): Boolean = ids.all { id -> states[id]?.let(terminal::contains) ?: true }

    fun queued(
        ids: List<String>,
        states: Map<String, String>,
    ): List<String> = ids.filter { id -> states[id] == "queued" }

    fun firstPendingGroup(
        ids: List<String>,
        states: Map<String, String>,
    ): Int = groups(ids).indexOfFirst { group -> !isSettled(group, states) }

    fun shouldPauseQueue(message: String): Boolean {
        val text = message.lowercase()
        return listOf(
            "rate limiting",
            "refused access",
            "requires source access",
            "locked by",
            "source is locked",
            "normal sign-in",
            "browser check",
            "could not connect",
            "not enough device storage",
            "could not create offline storage",
            "tap detect",
            "no readable chapter",
            "no chapter pages",
            "no readable page images",
        ).any(text::contains)
    }

    private val terminal = setOf("complete", "failed")
}
