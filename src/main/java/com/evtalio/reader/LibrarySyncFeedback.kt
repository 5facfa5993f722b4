/*
 * Returns a conflict message only when the title was removed on this device, otherwise null.
 */
package com.evtalio.reader

object LibrarySyncFeedback {
    fun conflictMessage(removedOnDevice: Boolean): String? =
        if (removedOnDevice) {
            "This title changed in your account after this device last synced, so its newer copy was restored. Remove it again if you still want to delete it."
        } else {
            null
        }
}
