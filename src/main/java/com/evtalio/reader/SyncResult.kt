/*
 * Holds one owner's sync outcome: uploaded and pending counts and completion.
 */
package com.evtalio.reader

data class SyncResult(val owner: String, val uploaded: Int, val pending: Int, val complete: Boolean)
