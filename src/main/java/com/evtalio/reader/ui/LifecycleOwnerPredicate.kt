/*
 * A predicate that is true exactly when the value is a LifecycleOwner.
 */
package com.evtalio.reader.ui

import androidx.lifecycle.LifecycleOwner

internal object LifecycleOwnerPredicate : (Any) -> Boolean {
    override fun invoke(value: Any): Boolean = value is LifecycleOwner
}
