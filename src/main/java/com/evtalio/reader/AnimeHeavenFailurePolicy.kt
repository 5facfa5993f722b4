/*
 * Builds a user-facing failure line for one operation from an HTTP status, a provider code and an
 * invalid-response flag. The result combines the operation label, a plain description and an
 * optional parenthesised detail.
 */
package com.evtalio.reader

object AnimeHeavenFailurePolicy {
    fun message(
        operation: AnimeHeavenOperation,
        status: Int?,
        providerCode: String?,
        invalidResponse: Boolean = false,
    ): String {
        // The provider code must match the whole pattern, or it is dropped from both the
        // description choice and the detail.
        val safeCode = providerCode?.takeIf {
            it.matches(
                Regex("(?:animeheaven_[a-z_]{1,40}|unauthorized|account_changed|rate_limited)"),
            )
        }
        // Status checks come before invalidResponse, so a 401 flagged invalid still says to sign
        // in again.
        val description = when {
            status == 401 -> "Sign in again to use your account."
            status == 403 && safeCode == "animeheaven_access" -> "AnimeHeaven refused source access. Try again later; signing in again will not unlock the source."
            status == 403 -> "This account cannot make this request. Try again later."
            status == 429 -> "Requests are temporarily limited. Wait before trying again."
            status == 404 -> "The requested title or episode is unavailable. Reload the episode list."
            invalidResponse -> "The account service returned an unsupported response. Try again."
            status != null -> "The source request could not complete. Try again."
            else -> "The connection or source response could not complete. Check your connection and try again."
        }
        // For example, PLAY with 403 and animeheaven_access gives "Play: AnimeHeaven refused
        // source access… (HTTP 403 · animeheaven_access)"; with no status, code or flag, the
        // parentheses are omitted.
        val detail = listOfNotNull(
            status?.takeIf { it in 100..599 }?.let { "HTTP $it" },
            safeCode,
            "invalid_response".takeIf { invalidResponse },
        ).joinToString(" · ")
        return "${operation.label}: $description${if (detail.isEmpty()) "" else " ($detail)"}"
    }
}
