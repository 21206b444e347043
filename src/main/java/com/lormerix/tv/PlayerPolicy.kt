/*
 * Holds the auto-start and foreground-recovery switches; fromSaved turns each missing saved value
 * into true, so unset means enabled.
 */
package com.lormerix.tv

data class PlayerPolicy(
    val autoStartEnabled: Boolean = true,
    val foregroundRecoveryEnabled: Boolean = true,
) {
    companion object {
        fun fromSaved(autoStart: Boolean?, recovery: Boolean?): PlayerPolicy = PlayerPolicy(
            autoStartEnabled = autoStart ?: true,
            foregroundRecoveryEnabled = recovery ?: true,
        )
    }
}
