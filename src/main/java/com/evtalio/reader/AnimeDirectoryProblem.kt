/*
 * Turns a failure from loading the account's anime directory into one fixed user message, with a
 * flag saying whether a reconnect action should be offered.
 */
package com.evtalio.reader

import java.io.IOException

/**
 * Convert authenticated account-directory failures into actionable guidance.
 *
 * Network failures intentionally do not imply that the saved account session
 * was revoked; only an explicit account/session signal can move the user back
 * to linking.
 */
enum class AnimeDirectoryProblem(
    val message: String,
    val canReconnect: Boolean = false,
) {
    /**
     * SIGN_IN is the only problem here with canReconnect set to true.
     */
    SIGN_IN(
        "Reconnect this phone to your EvtaLio account to load anime sources.",
        canReconnect = true,
    ),
    SESSION_CHANGED(
        "Your saved sign-in changed. Tap Refresh to try again.",
    ),
    PHONE_LOCKED(
        "Your saved sign-in could not be read. Unlock this phone and tap Refresh.",
    ),
    ACCESS(
        "The service denied access to the anime directory. Try Refresh later.",
    ),
    NETWORK(
        "Could not reach EvtaLio. Check your connection, then tap Refresh.",
    ),
    BUSY(
        "EvtaLio is busy. Wait a moment, then tap Refresh.",
    ),
    UNAVAILABLE(
        "The anime directory is unavailable on this service right now. Try Refresh later.",
    ),
    INVALID_RESPONSE(
        "EvtaLio could not verify the anime directory. Tap Refresh to try again.",
    );

    companion object {
        /**
         * Transport errors map to NETWORK, service errors are sorted by status code, and any other
         * exception counts as an unverifiable response.
         */
        fun from(failure: Exception): AnimeDirectoryProblem = when (failure) {
            is IOException -> NETWORK
            is ApiException -> when {
                // Only a 401 whose body code is session_expired or unauthorized asks the user to
                // relink; a 401 with any other code, such as account_changed, falls through to
                // ACCESS.
                failure.code == 401 &&
                    failure.response.optString("code") in setOf(
                        "session_expired",
                        "unauthorized",
                    ) -> SIGN_IN
                failure.code == 401 || failure.code == 403 -> ACCESS
                // Any status not matched above, including 404 or 5xx, maps to UNAVAILABLE.
                failure.code == 429 -> BUSY
                else -> UNAVAILABLE
            }
            else -> INVALID_RESPONSE
        }
    }
}
