/*
 * Enforces a budget on automatic launches and returns a new AutomaticLaunchState on every call.
 * Each public method first calls restore, which fits the saved state to the current clock: it
 * detects reboots, ends pauses, rolls the attempt window and settles stale pending launches. After
 * that it applies one event. reserve claims an attempt under a nonce, result marks that attempt
 * verified or failed, and observe reads focus and exit signals. Stable play clears the counters.
 * An early close counts as a failure, and enough failures or attempts start a PAUSE_MS block.
 */
package com.lormerix.tv

import kotlin.math.abs

internal object AutomaticLaunchBudget {
    /**
     * Reaching five reservations inside one window makes restore block with attempt_limit.
     */
    const val MAX_ATTEMPTS = 5
    const val MAX_FAILURES = 3
    const val WINDOW_MS = 15 * 60_000L
    const val PAUSE_MS = 30 * 60_000L
    /**
     * Focus held this long counts as stable play, and observe then clears the counters.
     */
    const val STABLE_MS = 2 * 60_000L
    /**
     * An unverified pending launch older than this becomes launch_unresolved.
     */
    private const val PENDING_MS = 60_000L

    fun restore(original: AutomaticLaunchState, now: LaunchBudgetClock, process: String): AutomaticLaunchState {
        var state = original
        // Any state not marked initialized is replaced, whatever its other fields hold.
        if (!state.initialized) return fresh(now)
        // This is true only when both boot counts are known and they differ.
        val bootReset = state.bootCount != null && now.bootCount != null && state.bootCount != now.bootCount
        // Wall time minus elapsed time approximates boot time, e.g. 1_000_000 - 400_000 gives an
        // anchor of 600_000.
        val wallAnchor = now.wallMs - now.elapsedMs
        // Without boot counts a reboot is detected by a shifted wall-clock anchor.
        val wallReset = (state.bootCount == null || now.bootCount == null) &&
            abs(wallAnchor - state.bootWallAnchor) > 2 * 60_000L
        // Elapsed time resets on reboot, so a value below the last one seen also counts as a
        // reboot.
        if (bootReset || now.elapsedMs < state.lastElapsedMs || wallReset) {
            // The remaining pause is measured from the last seen time, e.g. blockedUntil 50_000
            // and last 20_000 leave 30_000 to carry over. It is capped at PAUSE_MS.
            val remaining = (state.blockedUntilMs - state.lastElapsedMs).coerceIn(0L, PAUSE_MS)
            state = state.copy(
                bootCount = now.bootCount,
                bootWallAnchor = wallAnchor,
                lastElapsedMs = now.elapsedMs,
                windowStartedMs = now.elapsedMs,
                blockedUntilMs = if (state.blockedUntilMs > 0 && remaining > 0) now.elapsedMs + remaining else 0L,
                pendingSinceMs = if (state.pendingNonce.isNotBlank()) now.elapsedMs else 0L,
                stableSinceMs = null,
                stableProcess = "",
            )
        }
        // Stable timing belongs to one process, so a different process drops it.
        if (state.stableSinceMs != null && state.stableProcess != process) state = state.copy(
            lastElapsedMs = now.elapsedMs,
            stableSinceMs = null,
            stableProcess = "",
        )
        state = when {
            // An expired pause wipes all counters but keeps the pending launch, so the check below
            // still settles it.
            state.blockedUntilMs > 0L && now.elapsedMs >= state.blockedUntilMs -> fresh(now).copy(
                pendingNonce = state.pendingNonce,
                pendingProcess = state.pendingProcess,
                pendingSinceMs = state.pendingSinceMs,
                pendingVerified = state.pendingVerified,
            )
            // The window rolls over only when no pause is set, and it resets attempts but not
            // failures.
            state.blockedUntilMs == 0L && now.elapsedMs - state.windowStartedMs >= WINDOW_MS -> state.copy(
                lastElapsedMs = now.elapsedMs,
                windowStartedMs = now.elapsedMs,
                attempts = 0,
            )
            else -> state
        }
        // A pending launch fails if another process now asks, or if it stays unverified past
        // PENDING_MS.
        if (state.pendingNonce.isNotBlank() &&
            (state.pendingProcess != process || (!state.pendingVerified && now.elapsedMs - state.pendingSinceMs >= PENDING_MS))
        ) {
            state = failed(state, now, if (state.pendingProcess != process) "process_interrupted" else "launch_unresolved")
        }
        if (state.blockedUntilMs == 0L && state.attempts >= MAX_ATTEMPTS) state = block(state, now, "attempt_limit")
        // A running pause keeps its last seen time current, so a reboot keeps only what is left.
        return if (state.blockedUntilMs > now.elapsedMs) state.copy(lastElapsedMs = now.elapsedMs) else state
    }

    fun reserve(original: AutomaticLaunchState, now: LaunchBudgetClock, process: String, nonce: String): AutomaticLaunchReservation {
        val restored = restore(original, now, process)
        // Reservations are refused while paused and also while another launch is pending.
        if (restored.blockedUntilMs > now.elapsedMs) return AutomaticLaunchReservation(restored, false, restored.blockReason)
        if (restored.pendingNonce.isNotBlank()) return AutomaticLaunchReservation(restored, false, "launch_pending")
        // Stable timing is cleared, so the new launch has to earn stability again.
        val next = restored.copy(
            lastElapsedMs = now.elapsedMs,
            attempts = restored.attempts + 1,
            pendingNonce = nonce,
            pendingProcess = process,
            pendingSinceMs = now.elapsedMs,
            pendingVerified = false,
            stableSinceMs = null,
            stableProcess = "",
        )
        return AutomaticLaunchReservation(next, true, "")
    }

    fun result(original: AutomaticLaunchState, now: LaunchBudgetClock, process: String, nonce: String, verified: Boolean): AutomaticLaunchState {
        val restored = restore(original, now, process)
        // A foreign nonce or process is ignored, but the reconciled state is still returned.
        if (restored.pendingNonce != nonce || restored.pendingProcess != process) return restored
        return if (verified) {
            restored.copy(
                lastElapsedMs = now.elapsedMs,
                pendingVerified = true,
                stableSinceMs = now.elapsedMs,
                stableProcess = process,
            )
        } else {
            failed(restored, now, "launch_failed")
        }
    }

    fun observe(
        original: AutomaticLaunchState,
        now: LaunchBudgetClock,
        process: String,
        focused: Boolean,
        safeExit: Boolean,
        background: Boolean = true,
    ): AutomaticLaunchState {
        val restored = restore(original, now, process)
        if (focused && !safeExit) {
            if (restored.stableSinceMs == null) {
                return restored.copy(
                    lastElapsedMs = now.elapsedMs,
                    stableSinceMs = now.elapsedMs,
                    stableProcess = process,
                )
            }
            // For example, stableSince 10_000 at now 130_000 is 120_000, which counts as stable.
            val stable = now.elapsedMs - restored.stableSinceMs >= STABLE_MS
            // The reset happens only when something is left to clear; otherwise the state is
            // returned unchanged.
            return if (stable && (restored.attempts > 0 || restored.failures > 0 || restored.blockedUntilMs > 0 || restored.pendingNonce.isNotBlank())) {
                // The stable start is kept, so later focused calls stay stable without re-timing.
                fresh(now).copy(stableSinceMs = restored.stableSinceMs, stableProcess = process)
            } else {
                restored
            }
        }
        // A safe exit ends stable or verified play without counting a failure.
        if (safeExit) {
            if (restored.stableSinceMs != null || (restored.pendingNonce.isNotBlank() && restored.pendingVerified)) return clearPending(restored).copy(
                lastElapsedMs = now.elapsedMs,
                stableSinceMs = null,
                stableProcess = "",
            )
            return restored
        }
        // Outside the background case, losing focus only stops stable timing.
        if (!background) {
            if (restored.stableSinceMs != null) return restored.copy(
                lastElapsedMs = now.elapsedMs,
                stableSinceMs = null,
                stableProcess = "",
            )
            return restored
        }
        // In the background, a verified pending launch counts as player_closed_early. Stable play
        // with nothing pending only stops timing.
        return if (restored.stableSinceMs != null || (restored.pendingNonce.isNotBlank() && restored.pendingVerified)) {
            val verified = restored.pendingNonce.isNotBlank() && restored.pendingVerified
            if (verified) failed(restored, now, "player_closed_early") else restored.copy(
                lastElapsedMs = now.elapsedMs,
                stableSinceMs = null,
                stableProcess = "",
            )
        } else {
            restored
        }
    }

    /**
     * The result is 0 when no pause is set or it has already ended.
     */
    fun remainingPauseMs(state: AutomaticLaunchState, now: LaunchBudgetClock): Long =
        (state.blockedUntilMs - now.elapsedMs).coerceIn(0L, PAUSE_MS)

    /**
     * State that cannot be read starts a full pause from now.
     */
    fun unreadable(now: LaunchBudgetClock): AutomaticLaunchState = block(fresh(now), now, "budget_unreadable")

    /**
     * Fields not named here take the AutomaticLaunchState constructor defaults.
     */
    private fun fresh(now: LaunchBudgetClock) = AutomaticLaunchState(
        initialized = true,
        bootCount = now.bootCount,
        bootWallAnchor = now.wallMs - now.elapsedMs,
        lastElapsedMs = now.elapsedMs,
        windowStartedMs = now.elapsedMs,
    )

    /**
     * Clears the pending launch and counts a failure, capped at MAX_FAILURES. For example, going
     * from 2 failures to 3 triggers block.
     */
    private fun failed(state: AutomaticLaunchState, now: LaunchBudgetClock, reason: String): AutomaticLaunchState {
        val cleared = clearPending(state)
        val failures = (state.failures + 1).coerceAtMost(MAX_FAILURES)
        val continued = cleared.copy(
            lastElapsedMs = now.elapsedMs,
            failures = failures,
            stableSinceMs = null,
            stableProcess = "",
        )
        return if (continued.failures >= MAX_FAILURES) block(continued, now, reason) else continued
    }

    private fun block(state: AutomaticLaunchState, now: LaunchBudgetClock, reason: String): AutomaticLaunchState {
        // A running pause is neither extended nor given a new reason.
        val until = if (state.blockedUntilMs > now.elapsedMs) state.blockedUntilMs else now.elapsedMs + PAUSE_MS
        val keptReason = if (state.blockedUntilMs > now.elapsedMs) state.blockReason else reason
        return state.copy(
            lastElapsedMs = now.elapsedMs,
            blockedUntilMs = until,
            blockReason = keptReason,
        )
    }

    private fun clearPending(state: AutomaticLaunchState) = state.copy(
        pendingNonce = "",
        pendingProcess = "",
        pendingSinceMs = 0L,
        pendingVerified = false,
    )
}
