/*
 * Carries the owner, endpoint and message describing a removed hosted account.
 */
package com.evtalio.reader

internal data class RemovedHostedAccount(
    val owner: String,
    val endpoint: String,
    val message: String,
)
