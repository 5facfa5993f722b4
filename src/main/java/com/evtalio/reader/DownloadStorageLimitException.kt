/*
 * Thrown by DownloadStorageBudget.commit when a write would exceed the storage limit.
 */
package com.evtalio.reader

import java.io.IOException

class DownloadStorageLimitException : IOException(
    "Download storage limit reached. Increase the limit or remove downloaded chapters, then resume.",
)
