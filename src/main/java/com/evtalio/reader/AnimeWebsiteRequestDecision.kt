/*
 * Outcome of a website request check: allowed, or blocked as unsafe or advertising.
 */
package com.evtalio.reader

enum class AnimeWebsiteRequestDecision {
    ALLOW,
    BLOCK_UNSAFE,
    BLOCK_AD,
}
