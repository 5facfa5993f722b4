/*
 * Abstracts a string key-value store for connector status data.
 */
package com.evtalio.reader

interface ConnectorStatusStorage {
    fun keys(): Set<String>

    operator fun get(key: String): String?

    fun put(key: String, value: String)
    fun remove(key: String)
}
