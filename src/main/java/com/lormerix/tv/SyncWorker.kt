/*
 * A WorkManager job that keeps management running. If the management service is not running, it
 * starts it on a device-owner device. If the service is still not running, it polls once and waits
 * for any pending update itself. It then syncs in the background unless the player is in the
 * foreground.
 */
package com.lormerix.tv

import android.content.Context
import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class SyncWorker(appContext: Context, parameters: WorkerParameters) : CoroutineWorker(appContext, parameters) {
    override suspend fun doWork(): Result = withContext(Dispatchers.IO) {
        try {
            val runtime = (applicationContext as SimitTvApplication).management
            if (!runtime.serviceRunning && DedicatedDeviceManager(applicationContext).isDeviceOwner()) {
                ManagementService.start(applicationContext)
            }
            if (!runtime.serviceRunning) {
                runtime.pollOnce()
                runtime.awaitPendingUpdate()
            }
            if (!SimitTvApplication.playerForeground) runtime.syncInBackground()
            Result.success()
        } catch (error: CancellationException) {
            throw error
        } catch (_: Exception) {
            Result.retry()
        }
    }
}
