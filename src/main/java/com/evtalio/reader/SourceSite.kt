/*
 * Describes one content source: display data, covered hosts and a SourceMode that decides whether
 * native reading is allowed and which status text shows when no latest check is recorded.
 */
package com.evtalio.reader

data class SourceSite(
    val id: String,
    val name: String,
    val url: String,
    val shortLabel: String,
    val letter: String,
    val color: Long,
    val hosts: Set<String>,
    val mode: SourceMode,
    val reason: String,
    val latestCheck: String = "",
) {
    val nativeAllowed: Boolean get() = mode != SourceMode.OFFICIAL_READER

    val statusLabel: String
        get() = latestCheck.ifBlank {
            when (mode) {
                SourceMode.OFFICIAL_READER -> "Website reader"
                SourceMode.EXPERIMENTAL -> "Needs testing"
                SourceMode.NATIVE -> "Earlier offline test"
            }
        }
}
