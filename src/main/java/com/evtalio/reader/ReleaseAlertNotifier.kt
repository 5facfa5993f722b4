/*
 * Posts and clears per-title Android notifications announcing a newly listed chapter in the
 * signed-in account's library. post returns false unless the event's owner matches the current
 * session, alerts are enabled in preferences and canPost passes; it also returns false unless the
 * stored library entry still has the event's source URL. Each notification is keyed by a tag from
 * notificationTag plus the fixed id 1, so cancel can address one title and the bulk cancel methods
 * can select by tag prefix. canPost creates the channel itself, so callers do not need to call
 * createChannel first.
 */
package com.evtalio.reader

import android.Manifest
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import androidx.core.app.NotificationCompat
import androidx.core.content.ContextCompat

class ReleaseAlertNotifier(context: Context) {
    private val app = context.applicationContext
    private val manager = app.getSystemService(NotificationManager::class.java)!!

    fun createChannel() {
        val channel = NotificationChannel(
            CHANNEL_ID,
            "New library chapters",
            NotificationManager.IMPORTANCE_DEFAULT,
        ).apply {
            description = "New chapter listings found by EvtaLio's hosted or on-device library checks."
            enableVibration(true)
        }
        manager.createNotificationChannel(channel)
    }

    fun canPost(): Boolean {
        createChannel()
        // Before Android 13 there is no runtime notification permission, so it counts as granted
        // there.
        val permission = Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU ||
            ContextCompat.checkSelfPermission(app, Manifest.permission.POST_NOTIFICATIONS) ==
            PackageManager.PERMISSION_GRANTED
        // A user can switch off this single channel, so importance NONE blocks posting even when
        // app-wide notifications are enabled.
        return permission &&
            manager.areNotificationsEnabled() &&
            manager.getNotificationChannel(CHANNEL_ID)?.importance !=
            NotificationManager.IMPORTANCE_NONE
    }

    /**
     * retry defaults to event.attempted; when true, setOnlyAlertOnce keeps a repost under the same
     * tag from sounding or vibrating again.
     */
    fun post(event: ReleaseAlertEvent, retry: Boolean = event.attempted): Boolean {
        if (ReleaseAlertOwner.current(app) != event.owner ||
            !ReleaseAlertPreferences(app).read().enabled ||
            !canPost()
        ) {
            return false
        }
        // A title missing from local storage yields false, and so does a changed source URL,
        // because the event then describes another listing.
        val entry = LocalStore(app).use { it.entry(event.owner, event.mangaId) } ?: return false
        if (entry.manga.url != event.sourceUrl) return false
        val tag = notificationTag(event.owner, event.mangaId)
        val intent = Intent(app, MainActivity::class.java)
            .setAction(ACTION_OPEN)
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP)
            .putExtra(EXTRA_OWNER, event.owner)
            .putExtra(EXTRA_MANGA_ID, event.mangaId)
        // Using the tag's hash as request code keeps titles' PendingIntents apart, since extras
        // alone do not distinguish them and FLAG_UPDATE_CURRENT would otherwise overwrite one
        // title's extras with another's.
        val pending = PendingIntent.getActivity(
            app,
            tag.hashCode(),
            intent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
        )
        // Shown on a secure lock screen instead of the private notification, so neither the title
        // nor the chapter number is revealed there.
        val publicVersion = NotificationCompat.Builder(app, CHANNEL_ID)
            .setSmallIcon(R.drawable.ic_evtalio)
            .setContentTitle("New library chapter")
            .setContentText("Open EvtaLio to view your library update.")
            .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
            .build()
        // Whole numbers drop the trailing ".0": 12.0 shows as "12", while 12.5 stays "12.5".
        val number = event.number.toString().removeSuffix(".0")
        val notification = NotificationCompat.Builder(app, CHANNEL_ID)
            .setSmallIcon(R.drawable.ic_evtalio)
            .setContentTitle(event.mangaTitle.take(120))
            .setContentText("New chapter $number is listed at your source.")
            .setStyle(
                NotificationCompat.BigTextStyle()
                    .bigText(
                        "New chapter $number is listed at your source. " +
                            "Open EvtaLio to continue reading.",
                    ),
            )
            .setContentIntent(pending)
            .setAutoCancel(true)
            .setOnlyAlertOnce(retry)
            .setCategory(NotificationCompat.CATEGORY_RECOMMENDATION)
            .setVisibility(NotificationCompat.VISIBILITY_PRIVATE)
            .setPublicVersion(publicVersion)
            .build()
        // Owner and preference are read again just before notify, in case either changed while the
        // notification was built; let turns notify's Unit into true, and any exception makes the
        // result false.
        return runCatching {
            ReleaseAlertOwner.current(app) == event.owner &&
                ReleaseAlertPreferences(app).read().enabled &&
                manager.notify(tag, 1, notification).let { true }
        }.getOrDefault(false)
    }

    fun cancel(owner: String, mangaId: String) { manager.cancel(notificationTag(owner, mangaId), 1) }
    /**
     * A null owner cancels every tagged release notification; otherwise only tags whose owner
     * segment differs from this owner's are cancelled.
     */
    fun cancelInactiveOwner(owner: String?) {
        val activePrefix = owner?.let { "$PREFIX${stableId(it).take(24)}:" }
        manager.activeNotifications
            .filter {
                val tag = it.tag.orEmpty()
                tag.startsWith(PREFIX) && (activePrefix == null || !tag.startsWith(activePrefix))
            }
            .forEach { manager.cancel(it.tag, it.id) }
    }
    fun cancelAll() {
        manager.activeNotifications
            .filter { it.tag.orEmpty().startsWith(PREFIX) }
            .forEach { manager.cancel(it.tag, it.id) }
    }

    companion object {
        const val CHANNEL_ID = "library-releases"
        const val ACTION_OPEN = "com.evtalio.reader.SHOW_LIBRARY_RELEASE"
        const val EXTRA_OWNER = "evtalio.release.owner"
        const val EXTRA_MANGA_ID = "evtalio.release.mangaId"
        private const val PREFIX = "evtalio-release:"
        /**
         * Tag is the prefix, the first 24 characters of stableId(owner), a colon, then the first
         * 24 of stableId(mangaId); cancelInactiveOwner matches on the owner part.
         */
        fun notificationTag(owner: String, mangaId: String) =
            "$PREFIX${stableId(owner).take(24)}:${stableId(mangaId).take(24)}"
    }
}
