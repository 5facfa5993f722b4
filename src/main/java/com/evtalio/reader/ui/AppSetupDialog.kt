/*
 * Shows a setup dialog that walks the user through allowing Android notifications, turning on
 * background library refresh and turning on new-chapter alerts, and reports the status of hosted
 * Google push. Whether notifications can be posted is held in Compose state and checked again on
 * each ON_RESUME of the hosting activity, so changes made in system settings show up when the user
 * returns. Each button first checks that the account and server are still the ones captured when
 * the dialog opened. The permission result is applied only if they still match the owner recorded
 * when the request was launched. Opening settings falls back to the app details screen, and a text
 * hint appears when no settings screen could be started.
 */
package com.evtalio.reader.ui

import android.Manifest
import android.app.Activity
import android.app.ActivityManager
import android.app.NotificationManager
import android.content.Context
import android.content.ContextWrapper
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.provider.Settings
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.core.content.ContextCompat
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner
import com.google.android.gms.common.ConnectionResult
import com.google.android.gms.common.GoogleApiAvailabilityLight
import com.evtalio.reader.Account
import com.evtalio.reader.AccountSessionSnapshot
import com.evtalio.reader.AppSetupPolicy
import com.evtalio.reader.AppSetupPreferences
import com.evtalio.reader.AppSetupStatus
import com.evtalio.reader.MangaAppController
import com.evtalio.reader.NotificationSetupAction
import com.evtalio.reader.PushPolicy
import com.evtalio.reader.PushRegistrationStore
import com.evtalio.reader.ReleaseAlertChoiceChanges
import com.evtalio.reader.ReleaseAlertNotifier
import com.evtalio.reader.stableId

/**
 * Returns whether the notifier can post, checked again on every resume of the enclosing activity.
 * If the context does not unwrap to an activity that is a LifecycleOwner, no observer is added and
 * the value stays as first computed.
 */
@Composable
internal fun rememberNotificationAccess(): Boolean {
    val context = LocalContext.current
    val notifier = remember(context) { ReleaseAlertNotifier(context) }
    // The remember call has no key, so the starting value is computed once while this stays in the
    // composition; later updates come only from the resume observer.
    val access = remember { mutableStateOf(notifier.canPost()) }
    val setupActivity = context.setupActivity()
    val lifecycleOwner = setupActivity as? LifecycleOwner
    // Keyed on the lifecycle and the notifier, so the observer is registered again if either
    // changes. onDispose removes it so the lifecycle no longer holds this state after the caller
    // leaves the composition.
    DisposableEffect(lifecycleOwner?.lifecycle, notifier) {
        val observer = LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_RESUME) access.value = notifier.canPost()
        }
        lifecycleOwner?.lifecycle?.addObserver(observer)
        onDispose { lifecycleOwner?.lifecycle?.removeObserver(observer) }
    }
    return access.value
}

@Composable
internal fun AppSetupDialog(app: MangaAppController, dismiss: () -> Unit) {
    val context = LocalContext.current
    val preferences = remember(context) { AppSetupPreferences(context) }
    val notifier = remember(context) { ReleaseAlertNotifier(context) }
    val canPost = remember { mutableStateOf(notifier.canPost()) }
    // Loaded from preferences so that an earlier permission request still counts when the dialog
    // is opened again; notificationAction takes it into account when choosing the button's action.
    val attempted = remember { mutableStateOf(preferences.notificationRequestAttempted) }
    val settingsFailed = remember { mutableStateOf(false) }
    val setupActivity = context.setupActivity()
    val lifecycleOwner = setupActivity as? LifecycleOwner
    DisposableEffect(lifecycleOwner?.lifecycle, notifier) {
        val observer = LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_RESUME) {
                canPost.value = notifier.canPost()
                // Reconciling on resume lets permission or channel changes made in system settings
                // reach the automatic alert setup without another tap.
                app.reconcileAutomaticAlerts()
            }
        }
        lifecycleOwner?.lifecycle?.addObserver(observer)
        onDispose { lifecycleOwner?.lifecycle?.removeObserver(observer) }
    }
    // Captured once at first composition. sameOwner compares the account by identity (===) and the
    // server by string equality.
    val dialogAccount = remember { app.account }
    val dialogEndpoint = remember { app.apiBase }
    fun sameOwner() = app.account === dialogAccount && app.apiBase == dialogEndpoint
    // Account and server the pending permission request was made for.
    val requestAccount = remember { mutableStateOf<Account?>(null) }
    val requestEndpoint = remember { mutableStateOf("") }
    // Runs again whenever the account or server changes and closes the dialog once they differ
    // from the captured pair. On the first run sameOwner is true, so nothing happens.
    LaunchedEffect(app.account, app.apiBase) {
        if (!sameOwner()) dismiss()
    }
    // The granted flag is ignored; canPost is checked again through the notifier. The callback
    // returns early if the account or server changed after the request was launched.
    val resolvePermission = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) {
        if (app.account !== requestAccount.value || app.apiBase != requestEndpoint.value) return@rememberLauncherForActivityResult
        canPost.value = notifier.canPost()
        app.reconcileAutomaticAlerts(requestAccount.value?.id, requestEndpoint.value)
    }
    // Below API 33 (TIRAMISU) POST_NOTIFICATIONS is not a runtime permission, so it counts as
    // granted there.
    val permissionGranted = Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU ||
        ContextCompat.checkSelfPermission(context, Manifest.permission.POST_NOTIFICATIONS) ==
        PackageManager.PERMISSION_GRANTED
    val status = AppSetupStatus(
        notificationsAllowed = canPost.value,
        autoRefresh = app.releaseAlertSettings.autoRefresh,
        chapterAlerts = app.releaseAlertSettings.enabled
    )
    val notificationAction = AppSetupPolicy.notificationAction(
        Build.VERSION.SDK_INT,
        permissionGranted,
        attempted.value,
        canPost.value
    )
    // isBackgroundRestricted exists only from API 28 (P), so older versions report false.
    val backgroundRestricted = Build.VERSION.SDK_INT >= Build.VERSION_CODES.P &&
        context.getSystemService(ActivityManager::class.java)!!.isBackgroundRestricted
    AlertDialog(
        onDismissRequest = dismiss,
        confirmButton = { TextButton(onClick = dismiss) { Text(if (status.isComplete) "Continue" else "Continue for now") } },
        title = { Text("Set up this phone") },
        text = {
            Column(
                modifier = Modifier.fillMaxWidth().verticalScroll(rememberScrollState()),
                verticalArrangement = Arrangement.spacedBy(16.dp)
            ) {
                Text("${status.readyCount} of 3 phone features ready", color = green, fontSize = 12.sp)
                Text(
                    "Library refresh starts after sign-in. Allow Android notifications to activate eligible chapter alerts automatically. Saved Off choices are kept. You can change them in Account → Reading → Library updates & alerts.",
                    color = muted,
                    fontSize = 12.sp
                )
                SetupItem(
                    "Android notifications",
                    "Allow New library chapters notifications on this phone.",
                    canPost.value,
                    if (notificationAction == NotificationSetupAction.REQUEST_PERMISSION) "Allow notifications" else "Open notification settings"
                ) {
                    // The action is computed again from fresh values instead of reusing
                    // notificationAction from composition, because permission or channel state can
                    // change between drawing and tapping.
                    if (!sameOwner()) return@SetupItem
                    when (AppSetupPolicy.notificationAction(
                        Build.VERSION.SDK_INT,
                        Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU ||
                            ContextCompat.checkSelfPermission(context, Manifest.permission.POST_NOTIFICATIONS) == PackageManager.PERMISSION_GRANTED,
                        attempted.value,
                        notifier.canPost()
                    )) {
                        // Posting already works, so the state is synced and alerts are reconciled
                        // for the captured account and server rather than the current ones.
                        NotificationSetupAction.NONE -> {
                            canPost.value = true
                            app.reconcileAutomaticAlerts(dialogAccount?.id, dialogEndpoint)
                        }
                        // The owner is stored before launching so the result callback can check
                        // it. The attempt is saved to preferences first, so later action choices
                        // see the request as made even if the dialog is reopened.
                        NotificationSetupAction.REQUEST_PERMISSION -> {
                            requestAccount.value = dialogAccount
                            requestEndpoint.value = dialogEndpoint
                            preferences.recordNotificationRequest()
                            attempted.value = true
                            resolvePermission.launch(Manifest.permission.POST_NOTIFICATIONS)
                        }
                        // preferApp=true lets openSettings aim at the notification screens instead
                        // of the generic app details.
                        NotificationSetupAction.OPEN_SETTINGS -> openSettings(context, settingsFailed, preferApp = true)
                    }
                }
                // copy changes only autoRefresh, leaving the other saved fields as they were. The
                // matching ReleaseAlertChoiceChanges names the same single field.
                SetupItem(
                    "Background library refresh",
                    "Check your saved manga for new chapters. Your current schedule and Wi-Fi choice are kept.",
                    app.releaseAlertSettings.autoRefresh,
                    "Enable background refresh"
                ) {
                    if (sameOwner()) {
                        app.saveReleaseAlerts(
                            app.releaseAlertSettings.copy(autoRefresh = true),
                            ReleaseAlertChoiceChanges(autoRefresh = true)
                        )
                    }
                }
                // The button stays disabled until notifications can be posted. The note appears
                // only when posting is blocked and alerts are still off, so a user who already has
                // alerts on sees no hint.
                SetupItem(
                    "New-chapter alerts",
                    "Notify you when a supported manga in your library has a new chapter. This also enables background refresh.",
                    app.releaseAlertSettings.enabled,
                    "Enable chapter alerts",
                    enabled = canPost.value,
                    note = if (!canPost.value && !app.releaseAlertSettings.enabled) "Allow Android notifications above first." else null
                ) {
                    if (sameOwner()) {
                        // Turning alerts on also sets autoRefresh in both arguments, as the item's
                        // description states.
                        app.saveReleaseAlerts(
                            app.releaseAlertSettings.copy(enabled = true, autoRefresh = true),
                            ReleaseAlertChoiceChanges(enabled = true, autoRefresh = true)
                        )
                    }
                }
                HorizontalDivider()
                Text("Hosted chapter push (Google)", fontSize = 14.sp, fontWeight = FontWeight.Medium)
                Text(
                    hostedPushSetupStatus(app, context),
                    color = muted,
                    fontSize = 11.sp,
                    lineHeight = 16.sp
                )
                Text(
                    "When available, Google Firebase registers this app installation with your hosted account. On is a saved alert choice; registration must be ready before hosted alerts can arrive. Delivery can be delayed. Change Google push or turn it off in Library updates & alerts.",
                    color = muted,
                    fontSize = 11.sp,
                    lineHeight = 16.sp
                )
                Text("Downloads use EvtaLio's own storage. You choose files separately when importing manga or saving a backup.", color = muted, fontSize = 11.sp)
                if (backgroundRestricted) {
                    Text("Android is restricting background activity. Review EvtaLio's battery settings if checks are delayed.", color = orange, fontSize = 11.sp)
                }
                Text("Android may delay background checks to save battery. These choices do not block reading or offline downloads.", color = muted, fontSize = 11.sp)
                // preferApp=false makes openSettings start with the app details screen.
                TextButton(onClick = { openSettings(context, settingsFailed, preferApp = false) }, contentPadding = PaddingValues(0.dp)) {
                    Text("Open Android app settings", fontSize = 11.sp)
                }
                if (settingsFailed.value) {
                    Text(
                        "Open Android Settings → Apps → EvtaLio to change notifications or battery settings.",
                        color = MaterialTheme.colorScheme.error,
                        fontSize = 11.sp
                    )
                }
            }
        }
    )
}

/**
 * Walks the ContextWrapper chain for at most ten levels to find an Activity. It returns null if a
 * context is neither an Activity nor a wrapper, or if the chain is deeper than ten. For example, a
 * ContextThemeWrapper around an Activity resolves in one step.
 */
private fun Context.setupActivity(): Activity? {
    var current: Context? = this
    repeat(10) {
        when (current) {
            is Activity -> return current
            is ContextWrapper -> current = current.baseContext
            else -> return null
        }
    }
    return null
}

/**
 * Checks conditions in order and returns the message for the first one that fails: server not
 * hosted, push turned off, Play services unavailable, notifications blocked, registration not
 * matching the session. Only when every check passes does it return app.pushStatus.
 */
fun hostedPushSetupStatus(app: MangaAppController, context: Context): String {
    val store = PushRegistrationStore(context)
    val owner = app.account
    val snapshot = AccountSessionSnapshot.capture(context, owner?.id)
    // Builds a single stableId from the session's user id, endpoint and stableId of its token.
    // Comparing it with store.binding catches a stored registration made for a different user,
    // server or token.
    val binding = snapshot?.let { stableId("${it.user.id}|${it.endpoint}|${stableId(it.token)}") }
    return when {
        !PushPolicy.hosted(app.apiBase) ->
            "Unavailable with this account server. Phone-based checks remain available."
        !app.releaseAlertDesiredSettings.pushEnabled ->
            "Hosted chapter push is off for this account on this phone."
        GoogleApiAvailabilityLight.getInstance().isGooglePlayServicesAvailable(context) != ConnectionResult.SUCCESS ->
            "Unavailable: Google Play services is missing or needs attention. Phone-based checks remain available."
        !ReleaseAlertNotifier(context).canPost() ->
            "Waiting for Android notification permission and the New library chapters channel."
        // Registration counts as pending if the session snapshot is missing or not current, the
        // store has no binding or needs a reset, or the stored owner or binding differs from the
        // current session.
        snapshot == null || !snapshot.isCurrent() || !store.hasBinding || store.resetRequired ||
            store.owner != snapshot.user.id || store.binding != binding ->
            "On; hosted push registration is pending. Phone-based checks remain available."
        else -> app.pushStatus
    }
}

/**
 * With preferApp, the first target is the app-wide notification screen when notifications are off
 * overall, the channel screen when the library-releases channel has importance NONE, and otherwise
 * the app-wide screen. Without preferApp, it is app details.
 */
private fun openSettings(context: Context, settingsFailed: MutableState<Boolean>, preferApp: Boolean) {
    val appNotifications = Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS)
        .putExtra(Settings.EXTRA_APP_PACKAGE, context.packageName)
    val channelNotifications = Intent(Settings.ACTION_CHANNEL_NOTIFICATION_SETTINGS)
        .putExtra(Settings.EXTRA_APP_PACKAGE, context.packageName)
        .putExtra(Settings.EXTRA_CHANNEL_ID, "library-releases")
    val details = Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.parse("package:${context.packageName}"))
    val notifications = context.getSystemService(NotificationManager::class.java)!!
    val first = when {
        !preferApp -> details
        !notifications.areNotificationsEnabled() -> appNotifications
        notifications.getNotificationChannel("library-releases")?.importance == NotificationManager.IMPORTANCE_NONE -> channelNotifications
        else -> appNotifications
    }
    // The || short-circuits, so app details is tried only if the first launch throws.
    // FLAG_ACTIVITY_NEW_TASK allows starting from a context that may not be an activity. If both
    // launches fail, the dialog shows the manual-path hint.
    val opened = runCatching { context.startActivity(first.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)) }.isSuccess ||
        runCatching { context.startActivity(details.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)) }.isSuccess
    if (!opened) settingsFailed.value = true
}

/**
 * Draws one setup row. When done is true it shows a check mark and "Done" instead of the button.
 * Otherwise it shows an open circle and the action button, which can be disabled through enabled.
 * The note is shown in either case.
 */
@Composable
private fun SetupItem(
    title: String,
    description: String,
    done: Boolean,
    action: String,
    enabled: Boolean = true,
    note: String? = null,
    onClick: () -> Unit
) {
    Column(verticalArrangement = Arrangement.spacedBy(5.dp)) {
        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.Top) {
            Text(if (done) "✓" else "○", color = if (done) green else orange, fontSize = 20.sp)
            Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(4.dp)) {
                Text(title, fontSize = 14.sp, fontWeight = FontWeight.Medium)
                Text(description, color = muted, fontSize = 11.sp)
                if (done) {
                    Text("Done", color = green, fontSize = 11.sp)
                } else {
                    OutlinedButton(
                        onClick = onClick,
                        enabled = enabled,
                        contentPadding = PaddingValues(horizontal = 12.dp, vertical = 5.dp)
                    ) {
                        Text(action, fontSize = 11.sp)
                    }
                }
                note?.let { Text(it, color = muted, fontSize = 11.sp) }
            }
        }
    }
}
