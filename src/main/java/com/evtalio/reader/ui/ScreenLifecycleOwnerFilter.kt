/*
 * Accepts a value only when it is a LifecycleOwner, so null gives false.
 */
package com.evtalio.reader.ui

import androidx.lifecycle.LifecycleOwner

object ScreenLifecycleOwnerFilter : (Any?) -> Boolean {
    override fun invoke(owner: Any?): Boolean = owner is LifecycleOwner
}
