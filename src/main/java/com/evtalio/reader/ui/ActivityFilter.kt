/*
 * Predicate that is true only when its argument is an Activity.
 */
package com.evtalio.reader.ui

import android.app.Activity

private object ActivityFilter : (Any?) -> Boolean {
    override fun invoke(value: Any?) = value is Activity
}
