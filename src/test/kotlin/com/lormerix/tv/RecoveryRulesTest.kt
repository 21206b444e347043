/*
 * Drives AutomaticLaunchBudget as a pure state machine. Each call takes an AutomaticLaunchState
 * and a LaunchBudgetClock and returns a new state, following the order reserve, then result, then
 * observe, with the same process and nonce strings throughout. Other tests check
 * PlayerRecoveryTiming's wait and backoff, PlayerRecoveryConditions against PlayerPolicy,
 * PlayerManagementPolicy.canContinueBoot, and PlayerPolicyUpdate parsing.
 */
package com.lormerix.tv

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test

/** The rules that boot start and player recovery rest on; plain functions, no host needed. */
class RecoveryRulesTest {
    private val minute = 60_000L

    /**
     * The first two clock values advance together by ms and the boot count defaults to 7; passing
     * another boot value models a reboot.
     */
    private fun at(ms: Long, boot: Long = 7) = LaunchBudgetClock(ms, 1_700_000_000_000L + ms, boot)

    /** Reserves a launch at [ms]; an allowed one is verified and then left safely (TV to standby). */
    private fun AutomaticLaunchState.launch(ms: Long): Pair<AutomaticLaunchState, String> {
        // The nonce "n$ms" is unique per launch, and every launch uses process "p".
        val reservation = AutomaticLaunchBudget.reserve(this, at(ms), "p", "n$ms")
        // A refused reservation returns its reason and skips result and observe.
        if (!reservation.allowed) return reservation.state to reservation.reason
        val verified = AutomaticLaunchBudget.result(reservation.state, at(ms + 1_000), "p", "n$ms", true)
        // Verified one second in and left unfocused with safeExit two seconds in, so the launch
        // counts as an attempt but not a failure.
        return AutomaticLaunchBudget.observe(verified, at(ms + 2_000), "p", focused = false, safeExit = true) to ""
    }

    @Test
    fun `five attempts in a 15 minute window pause launching for 30 minutes`() {
        var state = AutomaticLaunchState()
        var reason: String
        // Four in the first window; a new window at 16 min starts counting again.
        for (m in listOf(0L, 1, 2, 3, 16, 17, 18, 19, 20)) {
            // Each of these launches must be allowed, shown by an empty reason.
            state.launch(m * minute).let { (next, refused) -> state = next; assertEquals("", refused) }
        }
        // A sixth launch at 21 min falls in the full window and is refused.
        state.launch(21 * minute).let { (next, refused) -> state = next; reason = refused }
        assertEquals("attempt_limit", reason)
        // The pause runs from the fifth launch's result, at 20 min 1 s.
        assertEquals(29 * minute + 1_000, AutomaticLaunchBudget.remainingPauseMs(state, at(21 * minute)))
        // The pause ends at 20:01 + 30 min = 50:01, so a launch at exactly 50 min 1 s is allowed
        // again.
        assertEquals("", state.launch(50 * minute + 1_000).second)
    }

    @Test
    fun `three failed launches pause launching, and the pause survives a reboot`() {
        val p = "p"
        var state = AutomaticLaunchBudget.reserve(AutomaticLaunchState(), at(0), p, "a").state
        // An unverified result one second after reservation "a" is the first failure.
        state = AutomaticLaunchBudget.result(state, at(1_000), p, "a", verified = false)
        // Reservation "b" never gets a result.
        state = AutomaticLaunchBudget.reserve(state, at(10_000), p, "b").state
        // While one launch is unresolved no other starts; after 60 s it counts as failed.
        assertEquals("launch_pending", AutomaticLaunchBudget.reserve(state, at(20_000), p, "c").reason)
        // At 70 s, "b" is 60 s old and counts as the second failure, so "c" is allowed.
        val third = AutomaticLaunchBudget.reserve(state, at(70_000), p, "c")
        assertTrue(third.allowed)
        assertEquals(2, third.state.failures)
        // The process that reserved it is gone: the third failure.
        state = AutomaticLaunchBudget.restore(third.state, at(80_000), "q")
        assertEquals(3, state.failures)
        // After the third failure, reserving returns the pause reason instead.
        assertEquals("process_interrupted", AutomaticLaunchBudget.reserve(state, at(90_000), "q", "d").reason)
        // Refused until 25 min, then a reboot (new boot count, elapsed time from zero): what is
        // left of the pause, 6 min 20 s, still holds.
        state = AutomaticLaunchBudget.reserve(state, at(25 * minute), "q", "d").state
        val rebooted = AutomaticLaunchBudget.reserve(state, at(5_000, boot = 8), "r", "e")
        assertFalse(rebooted.allowed)
        // On the new boot's clock, 6 min 20 s of pause outlasts 6 min but not 7 min, so only the 7
        // min reservation passes.
        assertFalse(AutomaticLaunchBudget.reserve(rebooted.state, at(6 * minute, boot = 8), "r", "e").allowed)
        assertTrue(AutomaticLaunchBudget.reserve(rebooted.state, at(7 * minute, boot = 8), "r", "e").allowed)
    }

    @Test
    fun `a player kept in focus for two minutes clears the failures`() {
        val p = "p"
        var state = AutomaticLaunchState()
        // Two reservations, each followed by an unverified result, leave two failures.
        for ((ms, nonce) in listOf(0L to "a", 10_000L to "b")) {
            state = AutomaticLaunchBudget.reserve(state, at(ms), p, nonce).state
            state = AutomaticLaunchBudget.result(state, at(ms + 1_000), p, nonce, verified = false)
        }
        state = AutomaticLaunchBudget.reserve(state, at(20_000), p, "c").state
        state = AutomaticLaunchBudget.result(state, at(21_000), p, "c", verified = true)
        // Observing the player focused two minutes after the verified launch at 21 s resets
        // failures to zero.
        state = AutomaticLaunchBudget.observe(state, at(21_000 + 2 * minute), p, focused = true, safeExit = false)
        assertEquals(0, state.failures)
        // Closed early after a verified launch counts as a failure, but one alone does not pause.
        state = AutomaticLaunchBudget.reserve(state, at(3 * minute), p, "d").state
        state = AutomaticLaunchBudget.result(state, at(3 * minute + 1_000), p, "d", verified = true)
        // Leaving focus one second after a verified result, without safeExit, counts as a failure.
        state = AutomaticLaunchBudget.observe(state, at(3 * minute + 2_000), p, focused = false, safeExit = false)
        assertEquals(1, state.failures)
        assertEquals(0L, AutomaticLaunchBudget.remainingPauseMs(state, at(3 * minute + 2_000)))
    }

    @Test
    fun `recovery waits 10 s in the background and backs off from 10 s up to 5 minutes`() {
        val timing = PlayerRecoveryTiming()
        // In the background an eligible player waits 10 s: refused at 9,999 ms and ready at 10,000
        // ms.
        assertFalse(timing.ready(0, eligible = true, foreground = false))
        assertFalse(timing.ready(9_999, eligible = true, foreground = false))
        assertTrue(timing.ready(10_000, eligible = true, foreground = false))
        var now = 10_000L
        // The backoff doubles from 10 s (10, 20, 40, 80, 160) and the next value, 320 s, is capped
        // to 300 s, where it stays.
        for (wait in listOf(10_000L, 20_000, 40_000, 80_000, 160_000, 300_000, 300_000)) {
            timing.attempted(now, successful = false)
            // One millisecond before the backoff ends is still refused.
            assertFalse(timing.ready(now + wait - 1, eligible = true, foreground = false))
            now += wait
            assertTrue(timing.ready(now, eligible = true, foreground = false))
        }
        // Ineligible time restarts the 10 s wait but keeps the backoff.
        timing.attempted(now, successful = false)
        timing.ready(now + 1_000, eligible = false, foreground = false)
        assertFalse(timing.ready(now + 295_000, eligible = true, foreground = false))
        // Both limits apply: the 300 s backoff has ended, but the answer only turns true at +305
        // s, ten seconds after the eligible check at +295 s.
        assertFalse(timing.ready(now + 300_000, eligible = true, foreground = false))
        assertTrue(timing.ready(now + 305_000, eligible = true, foreground = false))
        // The player in front resets everything.
        now += 400_000
        // With the player in front the answer is false.
        assertFalse(timing.ready(now, eligible = true, foreground = true))
        timing.ready(now, eligible = true, foreground = false)
        timing.attempted(now + 10_000, successful = false)
        // After that reset, a failed attempt backs off only 10 s again instead of 300 s.
        assertTrue(timing.ready(now + 20_000, eligible = true, foreground = false))
    }

    @Test
    fun `boot start and recovery conditions`() {
        // A baseline where every condition permits; each blocked case flips exactly one field.
        val ok = PlayerRecoveryConditions(
            hostRunning = true, canLaunch = true, interactive = true, unlocked = true, foreground = false,
            waitingForUser = false, maintenancePaused = false, playbackSuspended = false, outsideOperatingHours = false,
        )
        // Default PlayerPolicy, which permits both recovery and boot start here.
        val on = PlayerPolicy()
        assertTrue(ok.permits(on) && ok.permitsBoot(on))
        // Boot start needs no running host and ignores the recovery switch; recovery needs both.
        assertTrue(ok.copy(hostRunning = false).permitsBoot(on))
        assertFalse(ok.copy(hostRunning = false).permits(on))
        assertTrue(ok.permitsBoot(PlayerPolicy(foregroundRecoveryEnabled = false)))
        assertFalse(ok.permits(PlayerPolicy(foregroundRecoveryEnabled = false)))
        val blocked = listOf(
            ok.copy(canLaunch = false), ok.copy(interactive = false), ok.copy(unlocked = false),
            ok.copy(foreground = true), ok.copy(waitingForUser = true), ok.copy(maintenancePaused = true),
            ok.copy(playbackSuspended = true), ok.copy(outsideOperatingHours = true),
        )
        for (c in blocked + ok) {
            // The baseline itself is blocked only by turning auto start off, and then neither
            // check passes.
            val policy = if (c === ok) PlayerPolicy(autoStartEnabled = false) else on
            // The case's toString labels which condition failed.
            assertFalse(c.toString(), c.permits(policy) || c.permitsBoot(policy))
        }
        // A boot start survives only the registration it was waiting for.
        val pending = DeviceIdentity(null, "", "https://center/api/v1", "R")
        val registered = pending.copy(deviceId = 5, token = "t")
        assertTrue(PlayerManagementPolicy.canContinueBoot(pending, registered))
        // A changed API base ends the boot start.
        assertFalse(PlayerManagementPolicy.canContinueBoot(pending, registered.copy(apiBaseUrl = "https://other/api/v1")))
        // A token change on an already registered identity ends it too.
        assertFalse(PlayerManagementPolicy.canContinueBoot(registered, registered.copy(token = "u")))
    }

    @Test
    fun `set_player_policy changes only what it names and turns recovery on only with the launch right`() {
        val current = PlayerPolicy(autoStartEnabled = true, foregroundRecoveryEnabled = false)
        fun parse(vararg pairs: Pair<String, Any>) = PlayerPolicyUpdate.parse(mapOf(*pairs))
        // Only auto start is named, so recovery keeps its current false.
        assertEquals(PlayerPolicy(false, false), parse("auto_start_enabled" to false).resolve(current, canRecover = false))
        assertEquals(PlayerPolicy(true, true), parse("foreground_recovery_enabled" to true).resolve(current, canRecover = true))
        // Turning recovery on without the launch right throws at resolve, not at parse.
        assertThrows(IllegalArgumentException::class.java) {
            parse("foreground_recovery_enabled" to true).resolve(current, canRecover = false)
        }
        // An empty map, an unknown key and a string where a boolean belongs are each rejected by
        // parse itself.
        for (bad in listOf(arrayOf(), arrayOf("volume" to true), arrayOf("auto_start_enabled" to "true"))) {
            assertThrows(IllegalArgumentException::class.java) { parse(*bad) }
        }
    }
}
