/*
 * Runs enable and then open as one step. On failure it attempts the rollback, attaches any
 * rollback error as suppressed, and rethrows the original error.
 */
package com.lormerix.tv

internal object HomeSelectionTransaction {
    fun open(enableCandidate: () -> Unit, openSelector: () -> Unit, restorePrevious: () -> Unit) {
        try {
            enableCandidate()
            openSelector()
        } catch (error: Exception) {
            try {
                restorePrevious()
            } catch (restoreError: Exception) {
                error.addSuppressed(restoreError)
            }
            throw error
        }
    }
}
