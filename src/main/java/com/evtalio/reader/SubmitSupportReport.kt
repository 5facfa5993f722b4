/*
 * Queues a support report under the user's id through supportStore.
 */
package com.evtalio.reader

internal suspend fun MangaAppController.submitSupportReport(
    user: Account,
    base: String,
    category: String,
    message: String,
    details: SupportReportContext
): SupportReport = supportStore.queue(user.id, base, category, message, details)
