/*
 * Keeps the player's startup policy, maintenance pauses, launch-attempt records and an
 * automatic-launch budget in one private SharedPreferences file. Every public method holds a
 * single lock in the companion object, so all instances in the process share it.
 * recordLaunchResult only acts when its nonce matches the one last stored by recordLaunchAttempt.
 * Every budget read or write goes through updateBudget: it decodes the stored JSON, lets an
 * AutomaticLaunchBudget function change it using a fresh clock snapshot, and writes the result
 * back. launchTelemetry gathers these values into one JSON snapshot.
 */
package com.lormerix.tv

import android.content.ContentResolver
import android.content.Context
import android.content.SharedPreferences
import android.os.Build
import android.os.SystemClock
import android.provider.Settings
import java.util.UUID
import org.json.JSONObject

internal class PlayerStartupSettings(context: Context) {
    /**
     * All keys below live in this one file, and commit() is used throughout, so each write reaches
     * disk before the lock is released.
     */
    private val preferences: SharedPreferences = context.getSharedPreferences("player_startup", Context.MODE_PRIVATE)
    private val resolver: ContentResolver = context.applicationContext.contentResolver

    /**
     * The getter reads stored policy on every access. The setter passes an update with only
     * auto-start set and canRecover true, and leaves the recovery value to
     * PlayerPolicyUpdate.resolve.
     */
    var autoStartEnabled: Boolean
        get() = policy().autoStartEnabled
        set(value) {
            apply(PlayerPolicyUpdate(value, null), true)
        }

    /**
     * A missing key is passed as null rather than a default so fromSaved can tell "never saved"
     * from "saved". The true fallbacks in getBoolean are never reached because contains is checked
     * first.
     */
    fun policy(): PlayerPolicy = synchronized(policyLock) {
        PlayerPolicy.fromSaved(
            autoStart = if (preferences.contains("auto_start_enabled")) {
                preferences.getBoolean("auto_start_enabled", true)
            } else {
                null
            },
            recovery = if (preferences.contains("foreground_recovery_enabled")) {
                preferences.getBoolean("foreground_recovery_enabled", true)
            } else {
                null
            }
        )
    }

    /**
     * The read and the write happen under one lock, so two concurrent calls cannot interleave. If
     * commit fails, check throws IllegalStateException, so callers either get the persisted policy
     * or an exception.
     */
    fun apply(update: PlayerPolicyUpdate, canRecover: Boolean): PlayerPolicy = synchronized(policyLock) {
        val effective = update.resolve(policy(), canRecover)
        check(preferences.edit()
            .putBoolean("auto_start_enabled", effective.autoStartEnabled)
            .putBoolean("foreground_recovery_enabled", effective.foregroundRecoveryEnabled)
            .commit()) { "Yayın ayarları kalıcı olarak kaydedilemedi." }
        effective
    }

    /**
     * Each pause increments pause_generation, so maintenancePaused discards any cached anchor from
     * an earlier pause. The deadline is stored in wall-clock milliseconds so it outlives the
     * process, and is cached against elapsedRealtime. The commit result is not checked, and the
     * anchor is set either way.
     */
    fun pauseForMaintenance(reason: String) = synchronized(policyLock) {
        val generation = preferences.getLong("pause_generation", 0L) + 1L
        preferences.edit()
            .putLong("pause_generation", generation)
            .putLong("recovery_paused_until_ms", System.currentTimeMillis() + MAINTENANCE_MS)
            .putString("recovery_pause_reason", reason)
            .commit()
        pauseAnchor = generation to (SystemClock.elapsedRealtime() + MAINTENANCE_MS)
    }

    /**
     * This bumps the generation instead of resetting it, so an anchor cached for the cleared pause
     * can never match again. The stored deadline of 0 makes the recomputed remaining time coerce
     * to 0.
     */
    fun clearMaintenancePause() = synchronized(policyLock) {
        val generation = preferences.getLong("pause_generation", 0L) + 1L
        preferences.edit()
            .putLong("pause_generation", generation)
            .putLong("recovery_paused_until_ms", 0L)
            .remove("recovery_pause_reason")
            .commit()
        pauseAnchor = null
    }

    fun maintenancePaused(): Boolean = synchronized(policyLock) {
        val generation = preferences.getLong("pause_generation", 0L)
        // Re-anchor the stored wall-clock deadline to the monotonic clock when the generation changed.
        val anchor = pauseAnchor?.takeIf { it.first == generation } ?: run {
            // Worked example: a deadline 5 minutes ahead gives remaining 300000 and an anchor
            // 300000 ms after the current elapsedRealtime. If the wall clock was moved back an
            // hour, the raw value of 3900000 is capped at 600000. An expired or cleared deadline
            // gives a negative value, which is coerced to 0.
            val remaining = (preferences.getLong("recovery_paused_until_ms", 0L) - System.currentTimeMillis())
                .coerceIn(0L, MAINTENANCE_MS)
            (generation to (SystemClock.elapsedRealtime() + remaining)).also { pauseAnchor = it }
        }
        // The comparison is strict, so zero remaining time means not paused.
        SystemClock.elapsedRealtime() < anchor.second
    }

    /**
     * Overwriting launch_nonce makes recordLaunchResult ignore results for any earlier nonce. This
     * clears the verified flag and the error, returns whether the commit succeeded, and leaves the
     * budget unchanged.
     */
    fun recordLaunchAttempt(nonce: String, source: String): Boolean = synchronized(policyLock) {
        preferences.edit()
            .putString("launch_nonce", nonce)
            .putLong("player_launch_last_attempt_at_ms", System.currentTimeMillis())
            .putString("player_launch_last_source", source)
            .putBoolean("player_launch_verified", false)
            .putString("player_launch_last_error", "")
            .commit()
    }

    fun recordLaunchResult(nonce: String, verified: Boolean, error: String = "") = synchronized(policyLock) {
        if (preferences.getString("launch_nonce", "") == nonce) {
            val editor = preferences.edit()
                .putBoolean("player_launch_verified", verified)
                .putString("player_launch_last_error", error.take(500))
            if (verified) editor.putLong("player_launch_last_verified_at_ms", System.currentTimeMillis())
            editor.commit()
            // The budget sees a result only for the current nonce, and the returned BudgetResult
            // is discarded.
            updateBudget { state, clock -> AutomaticLaunchBudget.result(state, clock, processId, nonce, verified) }
        }
    }

    /**
     * Returns the pair (allowed, message). updateBudget only returns state, so the lambda passes
     * the decision out through captured variables.
     */
    fun reserveAutomaticLaunch(nonce: String): Pair<Boolean, String> = synchronized(policyLock) {
        var allowed = false
        var reason = ""
        // The lambda runs synchronously. If any later step fails, saved is false and the first
        // branch refuses the launch even if allowed was already set to true.
        val result = updateBudget { state, clock ->
            val reservation = AutomaticLaunchBudget.reserve(state, clock, processId, nonce)
            allowed = reservation.allowed
            reason = reservation.reason
            reservation.state
        }
        when {
            !result.saved -> false to "Otomatik açılış güvenlik kaydı diske yazılamadı; yayın öne getirilmedi."
            !allowed -> false to "Otomatik açılış güvenli beklemede: $reason."
            else -> true to ""
        }
    }

    /**
     * Reports blocked if the budget cannot be saved, a pause is still running, or a launch nonce
     * is pending. restore may rewrite the stored state as a side effect.
     */
    fun automaticLaunchBlocked(): Boolean = synchronized(policyLock) {
        val result = updateBudget { state, clock -> AutomaticLaunchBudget.restore(state, clock, processId) }
        !result.saved ||
            AutomaticLaunchBudget.remainingPauseMs(result.state, result.clock) > 0L ||
            result.state.pendingNonce.isNotBlank()
    }

    /**
     * Only updates the budget, and the result is not used.
     */
    fun observePlayerStability(focused: Boolean, safeExit: Boolean, background: Boolean) {
        synchronized(policyLock) {
            updateBudget { state, clock ->
                AutomaticLaunchBudget.observe(state, clock, processId, focused, safeExit, background)
            }
        }
    }

    /**
     * The call to maintenancePaused re-enters policyLock, which a JVM monitor allows on the same
     * thread.
     */
    fun launchTelemetry(): JSONObject = synchronized(policyLock) {
        JSONObject()
            .put("player_launch_last_attempt_at_ms", preferences.getLong("player_launch_last_attempt_at_ms", 0L))
            .put("player_launch_last_verified_at_ms", preferences.getLong("player_launch_last_verified_at_ms", 0L))
            .put("player_launch_last_error", preferences.getString("player_launch_last_error", "").orEmpty())
            .put("player_launch_last_source", preferences.getString("player_launch_last_source", "").orEmpty())
            .put("player_launch_verified", preferences.getBoolean("player_launch_verified", false))
            .put("recovery_paused_until_ms", if (maintenancePaused()) preferences.getLong("recovery_paused_until_ms", 0L) else 0L)
            .also {
                val result = updateBudget { state, clock -> AutomaticLaunchBudget.restore(state, clock, processId) }
                val remaining = AutomaticLaunchBudget.remainingPauseMs(result.state, result.clock)
                val blocked = !result.saved || remaining > 0L || result.state.pendingNonce.isNotBlank()
                // The reason is checked in the same order as the blocked conditions: write
                // failure, then active pause, then pending launch.
                val reason = when {
                    !result.saved -> "budget_write_failed"
                    remaining > 0L -> result.state.blockReason
                    result.state.pendingNonce.isNotBlank() -> "launch_pending"
                    else -> ""
                }
                // This converts the remaining monotonic time into a wall-clock instant; for
                // example, wallMs 1000000 plus 60000 remaining gives 1060000.
                it.put("automatic_recovery_blocked", blocked)
                    .put("automatic_recovery_blocked_until_ms", if (remaining > 0L) result.clock.wallMs + remaining else 0L)
                    .put("automatic_recovery_block_reason", reason)
                    .put("automatic_recovery_attempts", result.state.attempts)
                    .put("automatic_recovery_failures", result.state.failures)
            }
    }

    /**
     * When saved is false, state may not match what is on disk.
     */
    private data class BudgetResult(val state: AutomaticLaunchState, val clock: LaunchBudgetClock, val saved: Boolean)

    /**
     * The three readings are taken together so a transform sees one consistent snapshot. The boot
     * count is read only on API 24 and later, and is null if the read fails.
     */
    private fun clock(): LaunchBudgetClock {
        val bootCount = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            runCatching { Settings.Global.getInt(resolver, Settings.Global.BOOT_COUNT).toLong() }
                .getOrNull()
        } else {
            null
        }
        return LaunchBudgetClock(
            elapsedMs = SystemClock.elapsedRealtime(),
            wallMs = System.currentTimeMillis(),
            bootCount = bootCount
        )
    }

    private fun updateBudget(
        transform: (AutomaticLaunchState, LaunchBudgetClock) -> AutomaticLaunchState
    ): BudgetResult {
        val clock = clock()
        return try {
            // A missing key yields a default state. Bad JSON or a failed require in decodeBudget
            // yields AutomaticLaunchBudget.unreadable(clock) instead.
            val raw = preferences.getString(BUDGET_KEY, null)
            val current = raw?.let { runCatching { decodeBudget(JSONObject(it)) }
                .getOrElse { AutomaticLaunchBudget.unreadable(clock) } }
                ?: AutomaticLaunchState()
            val updated = transform(current, clock)
            val encoded = encodeBudget(updated).toString()
            // Skip the write only when nothing changed and the previous write succeeded.
            val saved = (raw == encoded && !budgetWriteFailed) || preferences.edit()
                .putString(BUDGET_KEY, encoded)
                .putLong("automatic_budget_commit_generation", preferences.getLong("automatic_budget_commit_generation", 0L) + 1L)
                .commit()
            // The flag is kept in the companion, so after a failed commit the next call writes
            // again even if the content is unchanged.
            budgetWriteFailed = !saved
            BudgetResult(updated, clock, saved)
        } catch (_: Exception) {
            budgetWriteFailed = true
            BudgetResult(AutomaticLaunchBudget.unreadable(clock), clock, false)
        }
    }

    /**
     * Nullable fields are written as JSONObject.NULL so that decodeBudget's isNull checks restore
     * them as null.
     */
    private fun encodeBudget(state: AutomaticLaunchState): JSONObject = JSONObject()
        .put("initialized", state.initialized)
        .put("boot_count", state.bootCount ?: JSONObject.NULL)
        .put("boot_wall_anchor", state.bootWallAnchor)
        .put("last_elapsed_ms", state.lastElapsedMs)
        .put("window_started_ms", state.windowStartedMs)
        .put("attempts", state.attempts)
        .put("failures", state.failures)
        .put("blocked_until_ms", state.blockedUntilMs)
        .put("block_reason", state.blockReason)
        .put("pending_nonce", state.pendingNonce)
        .put("pending_process", state.pendingProcess)
        .put("pending_since_ms", state.pendingSinceMs)
        .put("pending_verified", state.pendingVerified)
        .put("stable_since_ms", state.stableSinceMs ?: JSONObject.NULL)
        .put("stable_process", state.stableProcess)

    /**
     * A missing or mistyped key throws JSONException and a failed check throws
     * IllegalArgumentException. updateBudget's runCatching catches both.
     */
    private fun decodeBudget(json: JSONObject): AutomaticLaunchState = AutomaticLaunchState(
        initialized = json.getBoolean("initialized"),
        bootCount = if (json.isNull("boot_count")) null else json.getLong("boot_count"),
        bootWallAnchor = json.getLong("boot_wall_anchor"),
        lastElapsedMs = json.getLong("last_elapsed_ms"),
        windowStartedMs = json.getLong("window_started_ms"),
        attempts = json.getInt("attempts"),
        failures = json.getInt("failures"),
        blockedUntilMs = json.getLong("blocked_until_ms"),
        blockReason = json.getString("block_reason"),
        pendingNonce = json.getString("pending_nonce"),
        pendingProcess = json.getString("pending_process"),
        pendingSinceMs = json.getLong("pending_since_ms"),
        pendingVerified = json.getBoolean("pending_verified"),
        stableSinceMs = if (json.isNull("stable_since_ms")) null else json.getLong("stable_since_ms"),
        stableProcess = json.getString("stable_process")
    ).also { state ->
        require(state.attempts in 0..AutomaticLaunchBudget.MAX_ATTEMPTS)
        require(state.failures in 0..AutomaticLaunchBudget.MAX_FAILURES)
        // The timestamps must be non-negative and no later than lastElapsedMs. A block may extend
        // at most PAUSE_MS past lastElapsedMs, and strings are capped at 100 characters. For
        // example, lastElapsedMs 10000 with windowStartedMs 12000 rejects the record.
        require(
            state.lastElapsedMs >= 0L &&
                state.windowStartedMs >= 0L &&
                state.blockedUntilMs >= 0L &&
                state.pendingSinceMs >= 0L &&
                (state.stableSinceMs ?: 0L) >= 0L &&
                state.windowStartedMs <= state.lastElapsedMs &&
                state.pendingSinceMs <= state.lastElapsedMs &&
                (state.stableSinceMs ?: 0L) <= state.lastElapsedMs &&
                (state.blockedUntilMs == 0L || state.blockedUntilMs - state.lastElapsedMs <= AutomaticLaunchBudget.PAUSE_MS) &&
                state.pendingNonce.length <= 100 &&
                state.pendingProcess.length <= 100 &&
                state.blockReason.length <= 100
        )
    }

    companion object {
        private const val BUDGET_KEY = "automatic_launch_budget"
        /**
         * Ten minutes, or 600000 ms.
         */
        private const val MAINTENANCE_MS = 10 * 60 * 1000L
        /**
         * A new random ID for each process, so the budget can tell this process's launches from
         * those of an earlier process.
         */
        private val processId = UUID.randomUUID().toString()
        private val policyLock = Any()
        /**
         * This is read and written only while policyLock is held.
         */
        private var budgetWriteFailed = false
        /**
         * A pair of pause generation and elapsedRealtime deadline; null forces maintenancePaused
         * to recompute it.
         */
        private var pauseAnchor: Pair<Long, Long>? = null
    }
}
