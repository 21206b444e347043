/*
 * Snapshot of device and app state that decides whether the player may be launched automatically,
 * either at boot or for recovery.
 */
package com.lormerix.tv

data class PlayerRecoveryConditions(
    val hostRunning: Boolean,
    val canLaunch: Boolean,
    val interactive: Boolean,
    val unlocked: Boolean,
    val foreground: Boolean,
    val waitingForUser: Boolean,
    val maintenancePaused: Boolean,
    val playbackSuspended: Boolean,
    val outsideOperatingHours: Boolean,
) {
    fun permitsBoot(policy: PlayerPolicy): Boolean = policy.autoStartEnabled && canLaunch &&
        interactive && unlocked && !foreground && !waitingForUser && !maintenancePaused &&
        !playbackSuspended && !outsideOperatingHours

    /**
     * Unlike permitsBoot, this also needs foreground recovery enabled and the host running; both
     * checks fail while the player is already in the foreground.
     */
    fun permits(policy: PlayerPolicy): Boolean = policy.autoStartEnabled && policy.foregroundRecoveryEnabled &&
        hostRunning && canLaunch && interactive && unlocked && !foreground && !waitingForUser &&
        !maintenancePaused && !playbackSuspended && !outsideOperatingHours
}
