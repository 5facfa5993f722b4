/*
 * Predicate that is true only for a LifecycleOwner; null gives false.
 */
package com.evtalio.reader.ui

import androidx.lifecycle.LifecycleOwner

object LifecycleOwnerFilter : (Any?) -> Boolean {
    override fun invoke(source: Any?): Boolean = source is LifecycleOwner
}
