package com.evtalio.reader

import android.content.Context
import android.net.ConnectivityManager
import android.os.SystemClock
import com.evtalio.reader.source.SourceException
import java.io.IOException
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

private const val LibraryUpdateCheckIntervalMillis = 15L * 60L * 1_000L
private const val LibraryUpdateRequestDelayMillis = 350L

class MangaAppController(private val context: Context, private val scope: CoroutineScope) {
  companion object {
    /**
     * Shared by every controller instance and keyed by account, so the throttle survives a new
     * controller in the same process.
     */
    private val libraryUpdateChecks = mutableMapOf<String, Long>()
  }

  private var libraryUpdatesGeneration = 0L
  private var libraryUpdatesJob: Job? = null
  private var libraryUpdatesShowFeedback = false

  /** Checks saved sources for new chapters. */
  fun refreshLibraryUpdates(force: Boolean = false, quiet: Boolean = false): Job? {
    // A running check is reused. A quiet call can silence its feedback, but a loud call never
    // turns feedback back on.
    libraryUpdatesJob?.takeIf { it.isActive }?.let { inFlight ->
      if (quiet) libraryUpdatesShowFeedback = false
      return inFlight
    }

    val accountId = this.accountId
    val base = apiBase
    val connectivity = context.getSystemService(ConnectivityManager::class.java)!!
    if (connectivity.activeNetwork == null) {
      if (force && !quiet) setNotice("Reconnect to check your library for new chapters.")
      return null
    }

    val lastCheck = libraryUpdateChecks[accountId]
    val checkInterval = if (force) 0L else LibraryUpdateCheckIntervalMillis
    // With force the interval is 0, and a non-negative elapsed time is never below 0, so a forced
    // check always passes. Otherwise it waits 900,000 ms (15 minutes).
    if (lastCheck != null && SystemClock.elapsedRealtime() - lastCheck < checkInterval) return null

    // Only the newest run may clear the checking flag and job in finally.
    val generation = libraryUpdatesGeneration + 1
    libraryUpdatesGeneration = generation
    setCheckingLibraryUpdates(true)
    libraryUpdatesShowFeedback = force && !quiet
    // Started lazily so libraryUpdatesJob is assigned before the body runs; the finally block's
    // reset to null can then never be overwritten by a late assignment.
    return scope.launch(start = CoroutineStart.LAZY) {
      var changed = false
      var updated = 0
      var unavailable = 0
      var processed = 0
      val unavailableExtensions = mutableSetOf<String>()
      try {
        val entries = withContext(Dispatchers.IO) { loadLibraryEntries(context, accountId) }
        if (releaseAlertSettings.enabled) {
          withContext(Dispatchers.IO) {
            notifyReleaseAlerts(context, accountId, entries)
          }
        }
        if (accountId != this@MangaAppController.accountId || base != apiBase) return@launch
        val localTargets = withContext(Dispatchers.IO) { collectCheckTargets(entries) }
        if (localTargets.isEmpty()) {
          if (libraryUpdatesShowFeedback && accountId == this@MangaAppController.accountId) {
            setNotice("No saved titles support a chapter check.")
          }
          return@launch
        }
        // Stamped only once there are targets, so a library with none is checked again on every
        // call.
        libraryUpdateChecks[accountId] = SystemClock.elapsedRealtime()
        for ((target, sourceEndpoint, extensionKey) in localTargets) {
          ensureActive()
          if (accountId != this@MangaAppController.accountId ||
            base != apiBase ||
            connectivity.activeNetwork == null
          ) {
            break
          }
          if (extensionKey in unavailableExtensions) continue
          // Spaces requests 350 ms apart; the first target is not delayed.
          if (processed > 0) delay(LibraryUpdateRequestDelayMillis)
          // The account, server or network may have changed while waiting.
          ensureActive()
          if (accountId != this@MangaAppController.accountId ||
            base != apiBase ||
            connectivity.activeNetwork == null
          ) {
            break
          }
          processed += 1
          try {
            val metadata = withContext(Dispatchers.IO) {
              fetchTitleMetadata(sourceEndpoint, context, accountId)
            }
            ensureActive()
            if (accountId != this@MangaAppController.accountId || base != apiBase) return@launch
            val result = withContext(Dispatchers.IO) {
              applyTitleUpdate(context, accountId, target, sourceEndpoint, metadata, base)
            } ?: continue
            ensureActive()
            if (accountId != this@MangaAppController.accountId || base != apiBase) return@launch
            val (_, localChanged, hasUpdate) = result
            if (localChanged) {
              if (activeTitle?.id == target) setActiveTitle(result.first.manga)
              changed = true
              if (hasUpdate) updated += 1
            }
          } catch (error: CancellationException) {
            // Rethrown so cancellation stops the loop instead of being counted as an unavailable
            // source.
            throw error
          } catch (error: Exception) {
            unavailable += 1
            val failureKind = (error as? SourceException)?.failureKind
              ?: if (error is IOException) "network" else null
            // Personal sources are paused after any failure; other hosts only when the policy says
            // so.
            if (
              sourceEndpoint.startsWith("evtalio-personal:") ||
              LibraryReleasePolicy.shouldPauseHost(
                statusCode = (error as? SourceException)?.statusCode,
                failureKind = failureKind
              )
            ) {
              unavailableExtensions += extensionKey
            }
          }
        }
        if (libraryUpdatesShowFeedback && generation == libraryUpdatesGeneration && accountId == this@MangaAppController.accountId && base == apiBase) {
          val unit = if (updated == 1) "" else "s"
          val warning = if (unavailable > 0) " Some sources could not be checked. Open the saved source or try again later." else ""
          setNotice("Library checked: $updated title$unit with newly detected chapters.$warning")
        }
      } finally {
        // Runs even on early return or cancellation, so changes already saved still get synced.
        if (changed && accountId == this@MangaAppController.accountId && base == apiBase) {
          scheduleSync()
        }
        if (generation == libraryUpdatesGeneration) {
          setCheckingLibraryUpdates(false)
          libraryUpdatesJob = null
          libraryUpdatesShowFeedback = false
        }
      }
    }.also {
      libraryUpdatesJob = it
      it.start()
    }
  }

}
