package com.lormerix.tv

object PlayerManagementPolicy {
    /**
     * Any of a running install, a pending home selection or busy local UI means waiting.
     */
    fun waitingForUser(
        installerPhase: String,
        homeSelectionPending: Boolean,
        localUiBusy: Boolean,
    ): Boolean =
        installerPhase == "installing" || homeSelectionPending || localUiBusy

    // Boot may go on with an unchanged identity, or while a pending registration stays the same.
    fun canContinueBoot(
        original: DeviceIdentity,
        current: DeviceIdentity,
    ): Boolean =
        original == current ||
            original.deviceId == null &&
            original.token.isBlank() &&
            original.registrationToken.isNotBlank() &&
            original.apiBaseUrl == current.apiBaseUrl &&
            original.registrationToken == current.registrationToken
}
