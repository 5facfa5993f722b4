/*
 * A string key-value contract in which put also accepts null.
 */
package com.evtalio.reader

interface AppReleaseStorage {
    fun get(key: String): String?
    fun put(key: String, value: String?)
}
