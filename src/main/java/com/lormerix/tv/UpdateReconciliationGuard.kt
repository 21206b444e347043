package com.lormerix.tv

import java.util.concurrent.CancellationException

/**
 * Runs [operation] and reports whether it succeeded. On failure, [onFailure] is
 * invoked best-effort; cancellation is always rethrown.
 */
object UpdateReconciliationGuard {
    fun run(operation: () -> Unit, onFailure: (Exception) -> Unit): Boolean {
        try {
            operation()
            return true
        } catch (error: Exception) {
            // catch (Exception) also catches cancellation, so it is rethrown before onFailure
            // runs.
            if (error is CancellationException) throw error
            try {
                onFailure(error)
            } catch (fallbackError: Exception) {
                // Other exceptions from onFailure are dropped, so the result stays false.
                if (fallbackError is CancellationException) throw fallbackError
            }
            return false
        }
    }
}
