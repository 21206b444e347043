/*
 * Opens the player at boot, trying at most five times after waits of 0, 5, 10, 20 and 30 seconds.
 * A try whose recovery conditions do not permit boot under the startup policy moves on to the next
 * wait. It stops early if auto-start is off, the identity has changed, the player is already in
 * front, launch is blocked, or the player opens.
 */
package com.lormerix.tv

import java.util.UUID
import kotlinx.coroutines.delay

internal suspend fun ManagementRuntime.requestBootPlayer(identity: DeviceIdentity) {
    // Retry opening the player after increasing waits.
    for (delayMs in listOf(0L, 5_000L, 10_000L, 20_000L, 30_000L)) {
        delay(delayMs)
        val current = store.loadIdentity()
        if (!startup.autoStartEnabled ||
            !PlayerManagementPolicy.canContinueBoot(identity, current) ||
            SimitTvApplication.playerForeground) return

        if (startup.automaticLaunchBlocked()) return
        val conditions = recoveryConditions()
        // Records one failed attempt and stops without further retries.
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
        if (!conditions.permitsBoot(startup.policy())) continue
        val (opened, _) = openPlayer(
            "boot",
            expectedIdentity = current
        )
        if (opened) return
    }
}
