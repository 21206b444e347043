/*
 * Retries opening the player after boot and stops at the first successful open or whenever a guard
 * fails.
 */
package com.lormerix.tv

import kotlinx.coroutines.delay
import java.util.UUID

private suspend fun ManagementRuntime.requestBootPlayerLoop(identity: DeviceIdentity) {
    // Waits 0, 5, 10, 20 and 30 s before successive tries, 65 s in total.
    for (delaySeconds in listOf(0L, 5L, 10L, 20L, 30L)) {
        delay(delaySeconds * 1_000L)
        if (!startup.autoStartEnabled || store.loadIdentity() != identity || SimitTvApplication.playerForeground) return
        if (startup.automaticLaunchBlocked()) return
        val conditions = recoveryConditions()
        // When background launching is impossible, it records a single failed boot attempt and
        // abandons all further retries.
        if (!conditions.canLaunch) {
            val attemptId = UUID.randomUUID().toString()
            startup.recordLaunchAttempt(attemptId, "boot")
            startup.recordLaunchResult(
                attemptId,
                false,
                "TV arka plandan yayın açma yetkisi vermiyor; açılış tekrarları yapılmadı."
            )
            return
        }
        if (conditions.permitsBoot(startup.policy())) {
            // A failed open falls through to the next delay.
            if (openPlayer("boot", expectedIdentity = identity).first) return
        }
    }
}
