/*
 * Chooses how an app update is installed. Device owners update silently. Other devices update
 * silently only if the API level is in the table, installs are allowed, the permission is held,
 * the update is a self-update and the target SDK reaches the minimum. Otherwise the user must
 * confirm.
 */
package com.lormerix.tv

object UpdateInteractionPolicy {
    const val OWNER_SILENT = "silent"
    const val CONDITIONAL_SILENT = "silent_if_allowed"
    const val USER_CONFIRMATION = "user_confirmation"

    /** Minimum target SDK required for a conditional silent update on the given API level. */
    fun minimumTargetSdk(sdk: Int): Int? = when (sdk) {
        // API levels missing from this table give null, which always leads to user confirmation.
        31, 32 -> 29
        33 -> 30
        34 -> 31
        35 -> 33
        36 -> 34
        37 -> 35
        else -> null
    }

    fun mode(
        deviceOwner: Boolean,
        sdk: Int,
        targetSdk: Int,
        canInstall: Boolean,
        hasUpdateWithoutUserActionPermission: Boolean,
        isSelfUpdate: Boolean = true
    ): String {
        if (deviceOwner) return OWNER_SILENT
        val minimum = minimumTargetSdk(sdk)
        // For example, on API 34 with target SDK 30, 30 is below 31, so user confirmation results.
        return if (
            minimum != null &&
            canInstall &&
            hasUpdateWithoutUserActionPermission &&
            isSelfUpdate &&
            targetSdk >= minimum
        ) {
            CONDITIONAL_SILENT
        } else {
            USER_CONFIRMATION
        }
    }
}
