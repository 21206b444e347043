/*
 * True only when a non-blank expected nonce equals the observed one and the activity is resumed,
 * focused, current, in the foreground and not busy.
 */
package com.lormerix.tv

internal object PlayerLaunchProof {
    fun matches(
        expectedNonce: String?,
        observedNonce: String?,
        resumed: Boolean,
        focused: Boolean,
        currentActivity: Boolean,
        foreground: Boolean,
        localUiBusy: Boolean,
    ): Boolean = expectedNonce?.isNotBlank() == true &&
        expectedNonce == observedNonce &&
        resumed && focused && currentActivity && foreground && !localUiBusy
}
