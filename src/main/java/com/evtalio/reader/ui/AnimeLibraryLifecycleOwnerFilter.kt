/*
 * A predicate that accepts a value only if it is a LifecycleOwner, so null is rejected.
 */
package com.evtalio.reader.ui

import androidx.lifecycle.LifecycleOwner

internal object AnimeLibraryLifecycleOwnerFilter : (Any?) -> Boolean {
    override fun invoke(candidate: Any?): Boolean = candidate is LifecycleOwner
}
