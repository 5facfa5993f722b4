/*
 * A predicate that accepts only values implementing LifecycleOwner, and rejects null and
 * everything else.
 */
package com.evtalio.reader.ui

import androidx.lifecycle.LifecycleOwner

private object LifecycleOwnerFilter : (Any?) -> Boolean {
    override fun invoke(value: Any?): Boolean =
        value is LifecycleOwner
}
