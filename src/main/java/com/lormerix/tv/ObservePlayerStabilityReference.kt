/*
 * Wraps a ManagementRuntime as a no-argument function that calls observePlayerStability.
 */
package com.lormerix.tv

private class ObservePlayerStabilityReference(
    private val receiver: ManagementRuntime
) : () -> Unit {
    override fun invoke() {
        receiver.observePlayerStability()
    }
}
