/*
 * Shows app-update status in Compose through four pieces: a coordinator that starts background
 * release checks, a home-screen banner, a settings entry, and the release dialogs. The coordinator
 * runs the check again whenever the host resumes or the API base, account or eligibility changes.
 * The banner reads the stored release and refreshes when its preference key changes. The banner
 * and the settings dialog both end in AppReleaseDialog, which shows either an install link or a
 * Check button by comparing the release build to BuildConfig.VERSION_CODE. Most state is keyed on
 * the API base and account id, so switching either one discards stale results.
 */
package com.evtalio.reader.ui

import android.content.Context
import android.content.ContextWrapper
import android.content.Intent
import android.content.SharedPreferences
import android.net.Uri
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner
import com.evtalio.reader.AppReleaseInfo
import com.evtalio.reader.AppReleasePolicy
import com.evtalio.reader.AppReleaseRuntime
import com.evtalio.reader.AppReleaseScheduler
import com.evtalio.reader.AppReleaseStore
import com.evtalio.reader.BuildConfig
import com.evtalio.reader.MangaAppController
import java.text.DateFormat
import java.util.Date
import java.util.Locale
import java.util.concurrent.CancellationException
import kotlinx.coroutines.launch

/**
 * Draws nothing. Each ON_RESUME of the host lifecycle bumps a counter that restarts the check
 * effect, so the check repeats whenever the app returns to the foreground.
 */
@Composable
fun AppUpdateCoordinator(app: MangaAppController, eligible: Boolean) {
    val context = LocalContext.current
    val base = app.apiBase
    val owner = app.account?.id
    // Walk up to 20 levels of the ContextWrapper chain looking for the hosting LifecycleOwner.
    val lifecycle = remember(context) {
        var current: Context? = context
        repeat(20) {
            if (current is LifecycleOwner) return@remember (current as LifecycleOwner).lifecycle
            current = (current as? ContextWrapper)?.baseContext
        }
        // Returns null when no LifecycleOwner turns up within 20 steps. The observer is then never
        // registered, and only key changes restart the check.
        null
    }
    val foregroundTick = remember { mutableIntStateOf(0) }
    // Keyed on the lifecycle, so the observer follows a new context. onDispose removes it so it
    // does not outlive this composable.
    DisposableEffect(lifecycle) {
        val observer = LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_RESUME) foregroundTick.intValue += 1
        }
        lifecycle?.addObserver(observer)
        onDispose { lifecycle?.removeObserver(observer) }
    }
    LaunchedEffect(base, owner, eligible, foregroundTick.intValue) {
        // Scheduler reconciliation runs on every restart, even with no signed-in account or when
        // not eligible. Only the network check below is gated.
        AppReleaseScheduler.reconcile(context)
        val currentOwner = owner ?: return@LaunchedEffect
        if (!eligible) return@LaunchedEffect
        // Cancellation is rethrown so that a key change or leaving composition stops the check.
        // Other failures are dropped because this path has no UI to report them.
        try { AppReleaseRuntime.check(context, base, currentOwner) } catch (e: CancellationException) { throw e } catch (_: Exception) {}
    }
}

@Composable
fun HomeAppUpdateBanner(app: MangaAppController, modifier: Modifier = Modifier) {
    val context = LocalContext.current
    val base = app.apiBase
    val owner = app.account?.id
    val preferences = remember(context) { AppReleaseRuntime.preferences(context) }
    val storeKey = remember(base) { AppReleaseStore.key(base) }
    // tick, release and dialogOpen are recreated when base or owner changes, so a switch starts
    // with no banner and a closed dialog.
    val tick = remember(base, owner) { mutableIntStateOf(0) }
    val release = remember(base, owner) { mutableStateOf<AppReleaseInfo?>(null) }
    val dialogOpen = remember(base, owner) { mutableStateOf(false) }
    // Keyed on the tick holder itself, not its value. The listener is re-registered only when a
    // base or owner change replaces the holder, not on every bump.
    DisposableEffect(preferences, storeKey, tick) {
        val listener = SharedPreferences.OnSharedPreferenceChangeListener { _, changed ->
            if (changed == storeKey) tick.intValue += 1
        }
        preferences.registerOnSharedPreferenceChangeListener(listener)
        onDispose { preferences.unregisterOnSharedPreferenceChangeListener(listener) }
    }
    LaunchedEffect(base, owner, tick.intValue) {
        val available = AppReleaseRuntime.visibleRelease(context, base)
        // visibleRelease can suspend. If the account or base changed in the meantime, the result
        // belongs to the old pair and is dropped. takeIf yields null for a signed-out user, which
        // hides the banner.
        if (app.account?.id == owner && app.apiBase == base) release.value = available.takeIf { owner != null }
    }
    // Draws nothing until a release is available.
    val info = release.value ?: return
    Surface(modifier = modifier, shape = MaterialTheme.shapes.medium, color = MaterialTheme.colorScheme.surfaceVariant) {
        Column(
            modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 12.dp),
            verticalArrangement = Arrangement.spacedBy(4.dp),
            horizontalAlignment = Alignment.Start,
        ) {
            Text("EvtaLio ${info.version} is available", style = MaterialTheme.typography.titleSmall, modifier = Modifier.semantics { heading() })
            Text("A newer app version is ready. Your reading can continue.", color = muted, style = MaterialTheme.typography.bodySmall)
            Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.End) {
                // Hides the banner and closes its dialog locally before passing the release build
                // to AppReleaseRuntime.dismiss.
                TextButton(onClick = { release.value = null; dialogOpen.value = false; AppReleaseRuntime.dismiss(context, base, info.build) }, modifier = Modifier.heightIn(min = 48.dp)) { Text("Not now") }
                TextButton(onClick = { dialogOpen.value = true }, modifier = Modifier.heightIn(min = 48.dp)) { Text("View release") }
            }
        }
    }
    // This dialog never runs a check: busy and error are fixed and onCheck does nothing, so it
    // only presents the stored release.
    if (dialogOpen.value) AppReleaseDialog(info = info, busy = false, error = null, checkedAt = null, onCheck = {}, onDismiss = { dialogOpen.value = false })
}

@Composable
fun AppUpdatesSection(app: MangaAppController) {
    // Resets to closed when the account or API base changes.
    var open by remember(app.account?.id, app.apiBase) { mutableStateOf(false) }
    AccountSection("Updates") {
        AccountActionRow("App updates & release notes", "Installed 0.3.24 · Check for a newer APK", onClick = { open = true })
    }
    if (open) AppUpdateCheckDialog(app.apiBase, app.account?.id) { open = false }
}

@Composable
private fun AppUpdateCheckDialog(base: String, owner: String?, onDismiss: () -> Unit) {
    val context = LocalContext.current
    // info is kept per base, while busy, error and checkedAt carry across a base change.
    var info by remember(base) { mutableStateOf<AppReleaseInfo?>(null) }
    var busy by remember { mutableStateOf(false) }
    var error by remember { mutableStateOf<String?>(null) }
    var checkedAt by remember { mutableStateOf<Long?>(null) }
    val scope = rememberCoroutineScope()
    fun check() {
        // Ignores calls while a check is running, so repeated taps and the initial effect cannot
        // overlap.
        if (busy) return
        busy = true; error = null
        scope.launch {
            try {
                // With no owner the result is null and the generic error is shown. manual = true
                // is passed through to the runtime check.
                val result = owner?.let { AppReleaseRuntime.check(context, base, it, manual = true) }
                // A check that failed or was not attempted counts as a connection error. A
                // successful check with no release still stamps checkedAt and reports the APK as
                // unavailable.
                if (result == null || result.failed || !result.attempted) error = "Could not check for updates. Your installed app is still available. Try again when connected."
                else {
                    info = result.release
                    checkedAt = System.currentTimeMillis()
                    if (info == null) error = "The APK is temporarily unavailable. Try again later."
                }
            } catch (e: CancellationException) { throw e } catch (_: Exception) {
                error = "Could not check for updates. Your installed app is still available. Try again when connected."
            } finally { busy = false }
        }
    }
    // Starts a check when the dialog opens, and again if base changes.
    LaunchedEffect(base) { check() }
    AppReleaseDialog(info, busy, error, checkedAt, ::check, onDismiss)
}

@Composable
private fun AppReleaseDialog(
    info: AppReleaseInfo?,
    busy: Boolean,
    error: String?,
    checkedAt: Long?,
    onCheck: () -> Unit,
    onDismiss: () -> Unit,
) {
    val context = LocalContext.current
    var installError by remember { mutableStateOf<String?>(null) }
    // newer is false whenever info is null, so the info!! uses below only run with a release
    // present.
    val newer = info != null && AppReleasePolicy.isNewer(info.build, BuildConfig.VERSION_CODE)
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            if (newer) {
                TextButton(onClick = {
                    try {
                        // startActivity throws ActivityNotFoundException when no app handles the
                        // view intent. Catching Throwable turns that, or any other launch failure,
                        // into installError instead of a crash.
                        context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(info!!.installUrl)))
                    } catch (_: Throwable) {
                        installError = "No browser could open the install guide. Open EvtaLio’s website in your browser to update."
                    }
                }) { Text("Open website") }
            } else TextButton(onClick = onCheck, enabled = !busy) { Text("Check") }
        },
        dismissButton = { TextButton(onClick = onDismiss) { Text("Close") } },
        title = { Text(if (newer) "EvtaLio ${info!!.version} is available" else "App updates & release notes") },
        text = {
            Column(
                modifier = Modifier.fillMaxWidth().heightIn(max = 430.dp).verticalScroll(rememberScrollState()),
                verticalArrangement = Arrangement.spacedBy(12.dp),
                horizontalAlignment = Alignment.Start,
            ) {
                Text("Installed 0.3.24 · Build 67", color = muted)
                // Progress shows only while the caller reports busy. The banner always passes
                // false.
                if (busy) { LinearProgressIndicator(modifier = Modifier.fillMaxWidth()); Text("Checking for updates…") }
                error?.let { Text(it, color = MaterialTheme.colorScheme.error) }
                installError?.let { Text(it, color = MaterialTheme.colorScheme.error) }
                info?.let { release ->
                    Text(if (newer) "A newer Android app is ready to install." else "You have the current app version.")
                    // Converts bytes to MiB with one decimal, so 15_728_640 bytes gives 15.0.
                    // Locale.US keeps a period as the decimal mark whatever the device locale.
                    Text("Version ${release.version} · ${"%.1f".format(Locale.US, release.bytes / 1_048_576.0)} MiB", color = muted)
                    release.notes.forEach { Text("• $it", fontSize = 14.sp) }
                    Text("Install as an update over EvtaLio to keep this device’s downloaded chapters. Android asks you before installing.", color = muted, fontSize = 12.sp)
                    Text("SHA-256: ${release.sha256}", color = muted, fontSize = 10.sp)
                }
                // Uses the default locale's short date and time styles, and appears only after a
                // successful check has set checkedAt.
                checkedAt?.let { Text("Last checked ${DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT).format(Date(it))}", color = muted, fontSize = 11.sp) }
            }
        },
    )
}
