/*
 * Predicate that is true only for LifecycleOwner instances. Null gives false.
 */
package com.evtalio.reader.ui

import androidx.lifecycle.LifecycleOwner

private object LifecycleOwnerFilter : (Any?) -> Boolean {
    override fun invoke(value: Any?) = value is LifecycleOwner
}
