package com.lormerix.tv

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

/**
 * Receives PackageInstaller results and hands them to AppUpdateInstaller, keeping the broadcast
 * alive until processing has finished.
 */
class UpdateResultReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        // goAsync keeps the broadcast alive after onReceive returns; finish is called only from
        // the completion callback.
        val pendingResult = goAsync()
        AppUpdateInstaller.receiveAsync(context.applicationContext, intent) {
            pendingResult.finish()
        }
    }
}
