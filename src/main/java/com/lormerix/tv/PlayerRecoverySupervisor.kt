/*
 * Polls recovery conditions in a coroutine every five seconds and relaunches the player when they,
 * the policy and the settings allow it. Each pass reads the conditions, calls observeStability,
 * asks PlayerRecoveryTiming whether to try, and reports the launch result back so failures back
 * off. The timing object lives inside the coroutine, so settingsChanged resets all backoff.
 */
package com.lormerix.tv

import android.os.SystemClock
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

internal class PlayerRecoverySupervisor(
    private val scope: CoroutineScope,
    private val settings: PlayerStartupSettings,
    private val conditions: () -> PlayerRecoveryConditions,
    private val observeStability: () -> Unit,
    private val launchPlayer: suspend () -> Pair<Boolean, String>,
) {
    private var job: Job? = null

    fun start() {
        // A second start while the loop runs is ignored, so each instance runs at most one loop.
        if (job?.isActive == true) return
        job = scope.launch(Dispatchers.Default) {
            val timing = PlayerRecoveryTiming()
            // Poll every 5 seconds; a failed launch counts as an unsuccessful attempt for backoff.
            while (isActive) {
                try {
                    val current = conditions()
                    observeStability()
                    val eligible = current.permits(settings.policy()) && !settings.automaticLaunchBlocked()
                    if (timing.ready(SystemClock.elapsedRealtime(), eligible, current.foreground)) {
                        val attempt = launchPlayer()
                        timing.attempted(SystemClock.elapsedRealtime(), attempt.first)
                    }
                } catch (error: CancellationException) {
                    // Rethrown so cancellation from stop ends the loop instead of being counted as
                    // a failed attempt.
                    throw error
                } catch (_: Exception) {
                    timing.attempted(SystemClock.elapsedRealtime(), false)
                }
                delay(5_000)
            }
        }
    }

    fun stop() {
        job?.cancel()
        job = null
    }

    fun settingsChanged() {
        stop()
        start()
    }
}
