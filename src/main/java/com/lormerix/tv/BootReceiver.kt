/*
 * On boot completion or after the app package is replaced, schedules one network-constrained sync
 * job, starts the management service and, if player auto-start is enabled, asks the application's
 * management object to start the player.
 */
package com.lormerix.tv

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.util.Log
import androidx.work.Constraints
import androidx.work.ExistingWorkPolicy
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkManager

class BootReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        // Ignores every other broadcast action, including a null action.
        if (intent.action !in setOf(Intent.ACTION_BOOT_COMPLETED, Intent.ACTION_MY_PACKAGE_REPLACED)) return
        runCatching {
            // KEEP leaves an already queued boot sync in place, so repeated broadcasts add no
            // duplicate job; scheduling errors are only logged, and the service and player steps
            // still run.
            WorkManager.getInstance(context).enqueueUniqueWork(
                "signage-boot-sync",
                ExistingWorkPolicy.KEEP,
                OneTimeWorkRequest.Builder(SyncWorker::class.java)
                    .setConstraints(Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build())
                    .build(),
            )
        }.onFailure { Log.w("SimitTV", "Boot sync could not be scheduled.", it) }
        ManagementService.start(context)
        val management = (context.applicationContext as SimitTvApplication).management
        if (PlayerStartupSettings(context).autoStartEnabled) {
            management.requestBootPlayer()
        }
    }
}
