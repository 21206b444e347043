/*
 * Passes an install-result intent to AppUpdateInstaller, logging any exception instead of
 * rethrowing it, then conditionally clears the queue preferences.
 */
package com.lormerix.tv

import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.util.Log

internal fun processUpdateResult(
    context: Context,
    intent: Intent,
    queue: SharedPreferences,
    ticket: String
) {
    try {
        try {
            AppUpdateInstaller(context, PlayerApiClient(context)).receiveResult(intent)
        } catch (e: Exception) {
            Log.w("SimitTV", "Update result processing failed.", e)
        }
    } finally {
        // Only clear the queue if no newer ticket has replaced this one.
        if (queue.getString("ticket", null) == ticket) {
            queue.edit().clear().commit()
        }
    }
}
