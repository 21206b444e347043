/*
 * Prepares a chosen local APK off the main thread, then clears the in-flight flag, refreshes the
 * management UI, long-toasts the outcome and offers the update.
 */
package com.lormerix.tv

import android.net.Uri
import android.widget.Toast
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runInterruptible

internal suspend fun MainActivity.handleLocalApk(uri: Uri) {
    // runInterruptible lets cancelling the coroutine interrupt the blocking prepare call.
    val result = runCatching { runInterruptible(Dispatchers.IO) { updateInstaller.prepareLocal(uri) } }
        .getOrElse { error ->
            // Cancellation must propagate instead of being reported as a failure
            if (error is CancellationException) throw error
            false to (error.message ?: "APK dosyası açılamadı.")
        }
    updateWorkInFlight = false
    refreshLocalManagementUi()
    toast(result.second, Toast.LENGTH_LONG)
    offerUpdate(true)
}
