/*
 * Estimates server time by pairing a server timestamp with the monotonic elapsed-realtime clock.
 * sample keeps that pair in memory, shared by every instance through the companion object, and
 * also saves it to preferences. nowMs then adds the elapsed time since the pair was taken. If the
 * pair cannot be used, nowMs falls back to the wall clock plus a saved offset.
 */
package com.lormerix.tv

import android.content.Context
import android.os.Build
import android.os.SystemClock
import android.provider.Settings

class ServerClock(context: Context) {
    private val preferences = context.getSharedPreferences("server_clock", Context.MODE_PRIVATE)
    /**
     * Lets nowMs check that a saved elapsed value comes from the current boot; null below API 24
     * or when unreadable, which disables that path.
     */
    private val bootCount = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
        runCatching { Settings.Global.getInt(context.contentResolver, Settings.Global.BOOT_COUNT) }.getOrNull()
    } else {
        null
    }

    fun sample(serverMs: Long, sampledElapsedMs: Long) {
        if (serverMs <= 0) return
        synchronized(lock) {
            anchor = Anchor(serverMs, sampledElapsedMs)
            // The offset is server time carried forward to now, minus the wall clock: server
            // 1,000,000 sampled at elapsed 5,000, with now elapsed 6,000 and wall 990,000, gives
            // 11,000.
            preferences.edit()
                .putLong("server_ms", serverMs)
                .putLong("elapsed_ms", sampledElapsedMs)
                .putLong("wall_offset_ms", serverMs + SystemClock.elapsedRealtime() - sampledElapsedMs - System.currentTimeMillis())
                .putInt("boot_count", bootCount ?: -1)
                .apply()
        }
    }

    fun nowMs(): Long {
        synchronized(lock) {
            val elapsed = SystemClock.elapsedRealtime()
            // The in-memory pair is skipped if the elapsed clock reads earlier than it did at
            // sampling.
            anchor?.takeIf { elapsed >= it.elapsedMs }?.let { current ->
                return current.serverMs + (elapsed - current.elapsedMs)
            }
            val persistedElapsed = preferences.getLong("elapsed_ms", Long.MAX_VALUE)
            val sameBoot = bootCount != null && preferences.getInt("boot_count", -1) == bootCount
            return if (sameBoot && elapsed >= persistedElapsed) {
                preferences.getLong("server_ms", 0) + (elapsed - persistedElapsed)
            } else {
                System.currentTimeMillis() + preferences.getLong("wall_offset_ms", 0)
            }
        }
    }

    private data class Anchor(val serverMs: Long, val elapsedMs: Long)
    companion object {
        private var anchor: Anchor? = null
        private val lock = Any()
    }
}
