/*
 * Handles a push data map announcing a chapter release and, when every check passes, records it
 * and posts an alert. The session, stored push registration, alert preferences and notifier
 * permission are checked first, then the local store and alert ledger are opened together. The
 * ledger must accept the chapter as a new event before the catalog is merged and delivery is
 * attempted. Any failed step returns false.
 */
package com.evtalio.reader

import android.content.Context

internal object PushReleaseReceiver {
    fun receive(context: Context, data: Map<String, String>): Boolean {
        // Every helper below receives the application context, not the caller's.
        val context = context.applicationContext
        val release = PushPolicy.parse(data) ?: return false
        val session = AccountSessionSnapshot.capture(context) ?: return false
        val resources = ReleaseAlertPreferences(context).read() to
            ReleaseAlertNotifier(context)
        val notifier = resources.second
        // Rejects the push when the registration belongs to another user or needs a reset, when
        // the release targets another user, or when current settings make it ineligible.
        if (PushRegistrationStore(context).let {
                it.owner != session.user.id || it.resetRequired
            } || release.owner != session.user.id ||
            !PushPolicy.eligible(true, session.endpoint, resources.first, notifier.canPost())
        ) {
            return false
        }
        // Both use blocks close the ledger and then the store, including on the early returns
        // inside.
        return LocalStore(context).use { store ->
            ReleaseAlertLedger(context).use { ledger ->
                val entry = store.entry(release.owner, release.mangaId)
                    ?: return false
                if (!PushPolicy.chapterBelongs(
                        entry.manga.url,
                        release.chapter.url
                    ) || !SourceCatalog.nativeAllowed(entry.manga.url)
                ) {
                    return false
                }
                // A null from observe ends with false, so nothing is merged or posted.
                ledger.seed(release.owner, listOf(entry))
                val event = ledger.observe(
                    release.owner,
                    entry,
                    listOf(release.chapter),
                    release.observedAt
                ) ?: return false
                store.mergeReleaseCatalog(
                    release.owner,
                    release.mangaId,
                    entry.manga.url,
                    listOf(release.chapter),
                    "",
                    release.observedAt,
                    complete = false
                )
                // The result of post becomes the method's return value.
                ReleaseAlertDelivery.post(
                    ledger,
                    event,
                    // Re-checked at delivery time: session, alert settings and the stored title must still match.
                    {
                        session.isCurrent() &&
                            PushPolicy.eligible(
                                true,
                                session.endpoint,
                                ReleaseAlertPreferences(context).read(),
                                notifier.canPost()
                            ) && store.entry(
                            release.owner,
                            release.mangaId
                        )?.manga?.url == entry.manga.url
                    },
                    notifier::post
                )
            }
        }
    }
}
