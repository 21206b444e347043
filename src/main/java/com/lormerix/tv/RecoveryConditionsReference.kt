/*
 * Wraps a ManagementRuntime as a function returning its current recovery conditions.
 */
package com.lormerix.tv

private class RecoveryConditionsReference(
    private val receiver: ManagementRuntime
) : () -> PlayerRecoveryConditions {
    override fun invoke(): PlayerRecoveryConditions =
        receiver.recoveryConditions()
}
