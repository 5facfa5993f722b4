/*
 * Lets batch-job code ask DownloadService to stop once idle.
 */
package com.evtalio.reader

internal suspend fun DownloadService.batchJobIdleStop() { stopWhenIdle() }
