/*
 * Decides when a background relaunch may be tried: eligible and out of the foreground for 10
 * seconds, with any backoff elapsed. Returning to the foreground clears all state.
 */
package com.lormerix.tv

class PlayerRecoveryTiming {
    private var backgroundSince: Long? = null
    private var failures = 0
    private var nextAttemptAt = 0L

    fun ready(now: Long, eligible: Boolean, foreground: Boolean): Boolean {
        if (foreground) {
            backgroundSince = null
            failures = 0
            nextAttemptAt = 0
            return false
        }
        if (!eligible) {
            backgroundSince = null
            return false
        }
        val backgroundAt = backgroundSince ?: now.also { backgroundSince = it }
        return now - backgroundAt >= 10_000 && now >= nextAttemptAt
    }

    fun attempted(now: Long, successful: Boolean) {
        if (successful) {
            backgroundSince = null
            failures = 0
            nextAttemptAt = now + 10_000
        } else {
            // Exponential backoff from 10 s, capped at 5 minutes.
            nextAttemptAt = now + minOf(300_000L, 10_000L * (1L shl failures.coerceAtMost(5)))
            failures = (failures + 1).coerceAtMost(6)
        }
    }
}
