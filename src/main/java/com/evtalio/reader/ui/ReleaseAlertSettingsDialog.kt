/*
 * Shows a dialog for editing library refresh and chapter alert settings for the account and API
 * base that were active when it opened. Each choice is held in local state, seeded from
 * app.releaseAlertDesiredSettings, and kept in step with later changes to those settings. Once the
 * user flips a switch, a "touched" flag stops that sync from overwriting the choice, and the flags
 * are passed with the settings when the user saves. If the account or API base changes, the dialog
 * closes and ignores pending permission results. Notification access is requested or routed to
 * Android settings as AppSetupPolicy decides, and the user can also start a manual library check.
 */
package com.evtalio.reader.ui

import android.Manifest
import android.app.NotificationManager
import android.content.Context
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
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.semantics.LiveRegionMode
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.liveRegion
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.core.content.ContextCompat
import com.evtalio.reader.Account
import com.evtalio.reader.AppSetupPolicy
import com.evtalio.reader.AppSetupPreferences
import com.evtalio.reader.MangaAppController
import com.evtalio.reader.NotificationSetupAction
import com.evtalio.reader.PushPolicy
import com.evtalio.reader.ReleaseAlertChoiceChanges
import com.evtalio.reader.ReleaseAlertNotifier
import com.evtalio.reader.ReleaseAlertSettings
import com.evtalio.reader.ReleaseCheckFeedback

@Composable
fun ReleaseAlertSettingsDialog(
    app: MangaAppController,
    dismiss: () -> Unit
) {
    val context = LocalContext.current
    // remember with no keys keeps the account and API base from the first composition, so
    // sameOwner can tell when either has since changed; the account is compared by identity and
    // the API base by equality.
    val ownerAccount = remember { app.account }
    val ownerApiBase = remember { app.apiBase }
    // True while the account and API base the dialog was opened for are still active.
    fun sameOwner(): Boolean = app.account === ownerAccount && app.apiBase == ownerApiBase
    // The effect re-runs whenever either key changes. On its first run sameOwner is still true, so
    // the dialog only closes after a later switch of owner.
    LaunchedEffect(app.account, app.apiBase) {
        if (!sameOwner()) dismiss()
    }
    // The preferences are recreated only if the context changes; they hold whether a notification
    // request was already attempted.
    val preferences = remember(context) { AppSetupPreferences(context) }
    val notificationAccess = rememberNotificationAccess()
    val settings = app.releaseAlertDesiredSettings
    // Auto refresh starts on whenever alerts are enabled, even if the saved autoRefresh is false.
    // For example, saved enabled=true with autoRefresh=false shows the switch on.
    var autoRefresh by rememberSaveable {
        mutableStateOf(settings.autoRefresh || settings.enabled)
    }
    var enabled by rememberSaveable { mutableStateOf(settings.enabled) }
    var pushEnabled by rememberSaveable { mutableStateOf(settings.pushEnabled) }
    var intervalMinutes by rememberSaveable {
        mutableIntStateOf(settings.intervalMinutes)
    }
    var wifiOnly by rememberSaveable { mutableStateOf(settings.wifiOnly) }
    // The warning starts visible only when alerts are enabled but notifications cannot currently
    // be posted.
    var permissionDenied by rememberSaveable {
        mutableStateOf(settings.enabled && !notificationsAllowed(context))
    }
    // These flags record which switches the user changed. They stop the sync effect below from
    // overwriting those switches and are sent as ReleaseAlertChoiceChanges on save.
    var enabledTouched by rememberSaveable { mutableStateOf(false) }
    var pushTouched by rememberSaveable { mutableStateOf(false) }
    var refreshTouched by rememberSaveable { mutableStateOf(false) }
    // These record the owner at the moment the permission prompt is launched, so the result
    // callback can check it still matches.
    var permissionAccount by remember { mutableStateOf<Account?>(null) }
    var permissionApiBase by remember { mutableStateOf("") }
    // Zero means no manual check has been requested from this dialog; otherwise it is the request
    // time in milliseconds.
    var manualCheckRequestedAt by remember { mutableLongStateOf(0L) }
    val states by ReleaseCheckFeedback.states.collectAsState()
    // Check feedback is looked up per library owner and may be absent.
    val currentFeedback = states[app.libraryOwner]
    // A request stays pending until feedback completes after it. For example, a request at 1000
    // with completedAt 900 is pending, and completedAt 1200 clears it. With no feedback, 0 < 1000
    // keeps it pending.
    val checkRequested = manualCheckRequestedAt > 0L &&
        (currentFeedback?.completedAt ?: 0L) < manualCheckRequestedAt
    val checkRunning = currentFeedback?.running == true
    // Re-runs when the settings object or notification access changes, copying only untouched
    // choices. The warning uses enabled after it may have been updated on the line above, or the
    // app's own request for setup.
    LaunchedEffect(settings, notificationAccess) {
        if (!sameOwner()) return@LaunchedEffect
        if (!refreshTouched) autoRefresh = settings.autoRefresh || settings.enabled
        if (!enabledTouched) enabled = settings.enabled
        if (!pushTouched) pushEnabled = settings.pushEnabled
        permissionDenied = !notificationAccess &&
            (enabled || app.notificationSetupWanted)
    }
    // The callback ignores the granted flag and rechecks notificationsAllowed, then reconciles
    // automatic alerts for the owner recorded at launch, not whatever owner is current.
    val requestPermission = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestPermission()
    ) { _ ->
        // Only apply the result to the owner that asked for the permission.
        if (app.account === permissionAccount && app.apiBase == permissionApiBase) {
            permissionDenied = !notificationsAllowed(context)
            app.reconcileAutomaticAlerts(
                permissionAccount?.id,
                permissionApiBase
            )
        }
    }

    // 15 minutes is listed only when it is already the saved interval, so an existing choice stays
    // visible. Otherwise four options appear; with it, five appear, which chunk into rows of 2, 2
    // and 1.
    val intervals = buildList {
        if (settings.intervalMinutes == 15) add(15 to "15 minutes")
        addAll(listOf(60 to "1 hour", 360 to "6 hours", 720 to "12 hours", 1440 to "24 hours"))
    }
    // Any touched switch counts as unsaved even if it was flipped back. Interval and Wi-Fi are
    // compared by value against the saved settings.
    val hasUnsavedChoices = enabledTouched || pushTouched || refreshTouched ||
        intervalMinutes != settings.intervalMinutes ||
        wifiOnly != settings.wifiOnly
    // Only the confirm button saves; Done and outside taps discard local edits. The saved alerts
    // flag needs auto refresh on, and push also needs auto refresh, so turning auto refresh off
    // saves both as false whatever their switches show.
    AlertDialog(
        onDismissRequest = dismiss,
        confirmButton = {
            TextButton(onClick = {
                if (!sameOwner()) {
                    // If the owner changed, the dialog closes without saving, so one account's
                    // choices are not written under another.
                    dismiss()
                    return@TextButton
                }
                app.saveReleaseAlerts(
                    ReleaseAlertSettings(
                        enabled = autoRefresh && enabled,
                        intervalMinutes = intervalMinutes,
                        wifiOnly = wifiOnly,
                        autoRefresh = autoRefresh,
                        pushEnabled = pushEnabled && autoRefresh
                    ),
                    ReleaseAlertChoiceChanges(
                        enabledTouched,
                        pushTouched,
                        refreshTouched
                    )
                )
                dismiss()
            }) { Text("Save settings") }
        },
        dismissButton = { TextButton(onClick = dismiss) { Text("Done") } },
        title = { Text("Library refresh settings") },
        text = {
            Column(
                Modifier.verticalScroll(rememberScrollState()),
                verticalArrangement = Arrangement.spacedBy(14.dp)
            ) {
                Text(
                    "Library refresh starts after sign-in. Chapter alerts and hosted push activate " +
                        "automatically when Android allows notifications and their requirements are " +
                        "met. Your saved Off choices stay off on this phone. Save changes you make " +
                        "below.",
                    color = muted,
                    fontSize = 11.sp,
                    lineHeight = 16.sp
                )
                Row(
                    Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.spacedBy(12.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    Column(
                        Modifier.weight(1f),
                        verticalArrangement = Arrangement.spacedBy(4.dp)
                    ) {
                        Text("Auto refresh library", fontSize = 13.sp)
                        Text(
                            "Keep your saved chapter lists up to date, including when the app is closed.",
                            color = muted,
                            fontSize = 11.sp
                        )
                    }
                    // Turning auto refresh off also turns alerts and push off, marks both touched
                    // so those Off choices are saved, and hides the warning. Turning it on leaves
                    // the other switches unchanged.
                    Switch(
                        checked = autoRefresh,
                        onCheckedChange = {
                            autoRefresh = it
                            refreshTouched = true
                            if (!it) {
                                enabled = false
                                pushEnabled = false
                                enabledTouched = true
                                pushTouched = true
                                permissionDenied = false
                            }
                        },
                        modifier = Modifier.semantics {
                            contentDescription = "Auto refresh library"
                        }
                    )
                }
                Row(
                    Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.spacedBy(12.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    Column(
                        Modifier.weight(1f),
                        verticalArrangement = Arrangement.spacedBy(4.dp)
                    ) {
                        Text("Notify me about new chapters", fontSize = 13.sp)
                        Text(
                            "Turn on alerts for newly detected chapters. This also turns on auto refresh.",
                            color = muted,
                            fontSize = 11.sp
                        )
                    }
                    // The work sits in a local function so that a plain return can end it early,
                    // which a bare return inside the lambda could not.
                    Switch(
                        checked = enabled,
                        onCheckedChange = {
                            fun requestAlerts() {
                                // Toggles made after an owner change, but before the dismiss
                                // effect runs, are ignored.
                                if (!sameOwner()) return
                                enabledTouched = true
                                enabled = it
                                // Turning alerts off also turns push off and marks it touched; no
                                // permission step is needed.
                                if (!it) {
                                    pushEnabled = false
                                    pushTouched = true
                                    return
                                }
                                // Alerts need auto refresh, so enabling them turns it on and marks
                                // it touched.
                                autoRefresh = true
                                refreshTouched = true
                                // The policy picks the next step from the SDK level, the runtime
                                // permission, whether a request was already attempted and whether
                                // posting is currently allowed.
                                val action = AppSetupPolicy.notificationAction(
                                    Build.VERSION.SDK_INT,
                                    runtimePermissionAllowed(context),
                                    preferences.notificationRequestAttempted,
                                    notificationsAllowed(context)
                                )
                                when (action) {
                                    NotificationSetupAction.NONE -> {
                                        permissionDenied = false
                                    }
                                    // The owner is recorded before launch so the callback can
                                    // check it. The attempt is stored in preferences, which feeds
                                    // the next notificationAction call.
                                    NotificationSetupAction.REQUEST_PERMISSION -> {
                                        permissionAccount = ownerAccount
                                        permissionApiBase = ownerApiBase
                                        preferences.recordNotificationRequest()
                                        requestPermission.launch(
                                            Manifest.permission.POST_NOTIFICATIONS
                                        )
                                    }
                                    // The warning shows at once. The callback only ever sets it to
                                    // true, which happens when neither settings screen could be
                                    // opened.
                                    NotificationSetupAction.OPEN_SETTINGS -> {
                                        permissionDenied = true
                                        openNotificationSettings(context) { permissionDenied = it }
                                    }
                                }
                            }
                            requestAlerts()
                        },
                        modifier = Modifier.semantics {
                            contentDescription = "Enable library chapter alerts"
                        }
                    )
                }
                // The warning appears whenever posting is blocked while alerts, or the app's own
                // setup request, call for it.
                if (permissionDenied) {
                    Text(
                        "Android is blocking chapter notifications. Your saved alert choices are kept. " +
                            "Auto refresh can still work. " +
                            "Allow notifications and the New library chapters channel in Android settings " +
                            "to receive alerts.",
                        color = MaterialTheme.colorScheme.error,
                        fontSize = 12.sp
                    )
                }
                Row(
                    Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.spacedBy(12.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    Column(
                        Modifier.weight(1f),
                        verticalArrangement = Arrangement.spacedBy(4.dp)
                    ) {
                        Text("Hosted chapter push (Google)", fontSize = 13.sp)
                        Text(
                            "On automatically for the hosted service once Android allows " +
                                "notifications, unless you saved Off. Google Firebase " +
                                "registers this app installation with your account. " +
                                "Requires Google Play services and internet. Save changes to apply.",
                            color = muted,
                            fontSize = 11.sp,
                            lineHeight = 16.sp
                        )
                    }
                    // Push can be changed only while alerts are on locally and PushPolicy accepts
                    // the current app.apiBase. A disabled switch still shows its value.
                    Switch(
                        checked = pushEnabled,
                        onCheckedChange = {
                            pushEnabled = it
                            pushTouched = true
                        },
                        enabled = enabled &&
                            PushPolicy.hosted(app.apiBase),
                        modifier = Modifier.semantics {
                            contentDescription = "Hosted chapter push Google"
                        }
                    )
                }
                Text(
                    hostedPushSetupStatus(app, context),
                    color = muted,
                    fontSize = 11.sp,
                    lineHeight = 16.sp
                )
                Text("Check frequency", color = muted, fontSize = 12.sp)
                // Chips are laid out two per row, each taking equal weight.
                intervals.chunked(2).forEach { rowIntervals ->
                    Row(
                        horizontalArrangement = Arrangement.spacedBy(8.dp),
                        verticalAlignment = Alignment.Top
                    ) {
                        rowIntervals.forEach { (minutes, label) ->
                            FilterChip(
                                selected = intervalMinutes == minutes,
                                onClick = { intervalMinutes = minutes },
                                label = { Text(label, fontSize = 12.sp) },
                                modifier = Modifier.weight(1f)
                            )
                        }
                        // A lone chip gets a spacer of the same weight, so it stays half width
                        // like the chips in the rows above.
                        if (rowIntervals.size == 1) Spacer(Modifier.weight(1f))
                    }
                }
                Row(
                    Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.spacedBy(12.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    Text(
                        "Check on Wi-Fi only",
                        Modifier.weight(1f),
                        fontSize = 13.sp
                    )
                    Switch(
                        checked = wifiOnly,
                        onCheckedChange = { wifiOnly = it },
                        modifier = Modifier.semantics {
                            contentDescription = "Check chapter alerts on Wi-Fi only"
                        }
                    )
                }
                Text(app.releaseAlertStatus, color = muted, fontSize = 11.sp, lineHeight = 16.sp)
                // Feedback appears once a check was requested here or any check is running. A
                // missing or blank message falls back to the queued text.
                if (manualCheckRequestedAt > 0L || checkRunning) {
                    Text(
                        currentFeedback?.message
                            ?.takeIf { it.isNotBlank() }
                            ?: "Library check queued. Android will run it when your connection allows.",
                        Modifier.semantics {
                            // A polite live region makes screen readers announce message changes
                            // without interrupting.
                            liveRegion = LiveRegionMode.Polite
                        },
                        color = muted,
                        fontSize = 11.sp,
                        lineHeight = 16.sp
                    )
                }
                // Enabled only when the saved settings, not the local switch, have auto refresh
                // on, nothing is unsaved, no request is pending and no check is running. The time
                // is stamped before the call so the button disables immediately.
                OutlinedButton(
                    onClick = {
                        manualCheckRequestedAt = System.currentTimeMillis()
                        app.checkReleaseAlertsNow()
                    },
                    Modifier.fillMaxWidth(),
                    enabled = settings.autoRefresh &&
                        !hasUnsavedChoices &&
                        !checkRequested &&
                        !checkRunning
                ) {
                    // A running check takes priority over a pending request in the label.
                    Text(
                        when {
                            checkRunning -> "Checking library…"
                            checkRequested -> "Check requested"
                            else -> "Check library now"
                        },
                        fontSize = 12.sp
                    )
                }
                if (hasUnsavedChoices) {
                    Text(
                        "Save settings first to apply your changes before checking.",
                        color = muted,
                        fontSize = 11.sp,
                        lineHeight = 16.sp
                    )
                }
                Text(
                    "Hosted push checks currently cover Asura Scans and ManhuaPlus.com. Other supported sources retain this phone's scheduled checks. " +
                        "Check frequency and Wi-Fi only apply to phone checks; hosted push uses " +
                        "your available internet connection.",
                    color = muted,
                    fontSize = 11.sp,
                    lineHeight = 16.sp
                )
                Text(
                    "Checks can continue when you leave or swipe away EvtaLio. Android may delay " +
                        "them for battery saving. Force stopping the app pauses checks until you reopen it.",
                    color = muted,
                    fontSize = 11.sp,
                    lineHeight = 16.sp
                )
                Text(
                    "Sources may need a normal browser check before their latest chapters can be checked.",
                    color = muted,
                    fontSize = 11.sp,
                    lineHeight = 16.sp
                )
                // The helper only reports failure, so a successful open leaves the warning as it
                // was.
                TextButton(
                    onClick = {
                        openNotificationSettings(context) { permissionDenied = it }
                    },
                    contentPadding = PaddingValues(horizontal = 0.dp)
                ) { Text("Open Android notification settings") }
            }
        }
    )
}

/**
 * Below Android 13 there is no runtime notification permission, so this is true without checking.
 */
private fun runtimePermissionAllowed(context: Context): Boolean =
    Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU ||
        ContextCompat.checkSelfPermission(
            context,
            Manifest.permission.POST_NOTIFICATIONS
        ) == PackageManager.PERMISSION_GRANTED

/**
 * Each call builds a new notifier and returns its canPost result.
 */
private fun notificationsAllowed(context: Context): Boolean =
    ReleaseAlertNotifier(context).canPost()

/**
 * Tries the most specific notification screen, then the app details screen, and calls back with
 * true only when both fail to open.
 */
private fun openNotificationSettings(
    context: Context,
    updatePermissionState: (Boolean) -> Unit
) {
    // If the manager is null, the condition is false and the app-level notification page is used.
    val notificationManager = context.getSystemService(NotificationManager::class.java)
    // Go straight to the channel page when only the release channel is switched off.
    val settingsIntent = if (
        notificationManager?.areNotificationsEnabled() == true &&
        notificationManager.getNotificationChannel("library-releases")
            ?.importance == NotificationManager.IMPORTANCE_NONE
    ) {
        // App notifications are on but the "library-releases" channel has importance NONE, so the
        // channel's own page is opened.
        Intent(Settings.ACTION_CHANNEL_NOTIFICATION_SETTINGS)
            .putExtra(Settings.EXTRA_APP_PACKAGE, context.packageName)
            .putExtra(
                Settings.EXTRA_CHANNEL_ID,
                "library-releases"
            )
    } else {
        // In every other case, including notifications being off for the whole app, the app
        // notification page is opened.
        Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS)
            .putExtra(Settings.EXTRA_APP_PACKAGE, context.packageName)
    }
    val appInfo = Intent(
        Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
        Uri.parse("package:${context.packageName}")
    )
    // runCatching turns any exception from startActivity into false. NEW_TASK lets the start work
    // when the context is not an Activity.
    fun start(intent: Intent) = runCatching {
        context.startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
    }.isSuccess
    // Short-circuit evaluation means app details is tried only if the first intent fails.
    val opened = start(settingsIntent) || start(appInfo)
    // The callback is never passed false, so success never clears an existing warning.
    if (!opened) updatePermissionState(true)
}
