/*
 * Names a preference owner by id and endpoint; isCurrent reports true unless another check is
 * supplied.
 */
package com.evtalio.reader

data class ReleaseAlertPreferenceOwner(
    val id: String,
    val endpoint: String,
    val isCurrent: () -> Boolean = { true },
)
