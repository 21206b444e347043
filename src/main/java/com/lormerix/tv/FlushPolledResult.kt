/*
 * Forwards the given device identity to the runtime's updater so it flushes its result.
 */
package com.lormerix.tv

internal fun ManagementRuntime.flushPolledResult(identity: DeviceIdentity) {
    updater.flushResult(identity)
}
