/*
 * Predicate that accepts exactly those values implementing LifecycleOwner.
 */
package com.evtalio.reader.ui

import androidx.lifecycle.LifecycleOwner

object LifecycleOwnerFilter : (Any?) -> Boolean {
    override fun invoke(value: Any?) = value is LifecycleOwner
}
