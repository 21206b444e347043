/*
 * Persists the panel orientation and local rotation in the display preferences and reads them back
 * as a DisplayRotationState. Every method runs under one lock shared by all instances, and each
 * write uses commit, throwing IllegalStateException when it fails.
 */
package com.lormerix.tv

import android.content.Context

internal class DisplaySettings(context: Context) {
    private val preferences =
        context.getSharedPreferences("display", Context.MODE_PRIVATE)

    fun load(): DisplayRotationState = synchronized(lock) {
        // Any stored value other than portrait, or a missing key, loads as landscape.
        val panel = if (preferences.getString("panel_orientation", "landscape") == "portrait") {
            "portrait"
        } else {
            "landscape"
        }
        val local = if (preferences.contains("local_rotation_degrees")) {
            // A value outside the four quarter turns loads as null, which means follow the panel.
            preferences.getInt("local_rotation_degrees", -1).takeIf { it in setOf(0, 90, 180, 270) }
        } else {
            null
        }
        DisplayRotationState(panel, local)
    }

    fun savePanelOrientation(orientation: String?) {
        synchronized(lock) {
            // Unknown orientations are ignored.
            if (orientation != null && orientation != "landscape" && orientation != "portrait") return
            // Null resets to landscape, and an unchanged value skips the write; the nested load
            // works because the lock is reentrant.
            val next = orientation ?: "landscape"
            if (load().panelOrientation == next) return
            check(
                preferences.edit().putString("panel_orientation", next).commit()
            ) { "Panel ekran yönü kaydedilemedi." }
        }
    }

    fun rotateClockwise(): DisplayRotationState = synchronized(lock) {
        // The state's rotateClockwise always sets localRotationDegrees, so checkNotNull cannot
        // fail.
        val next = load().rotateClockwise()
        check(
            preferences.edit()
                .putInt("local_rotation_degrees", checkNotNull(next.localRotationDegrees))
                .commit()
        ) { "Ekran dönüşü kaydedilemedi." }
        next
    }

    fun followPanel(): DisplayRotationState = synchronized(lock) {
        check(
            preferences.edit()
                .remove("local_rotation_degrees")
                .commit()
        ) { "Panel ekran yönüne geçilemedi." }
        load()
    }

    companion object {
        private val lock = Any()
    }
}
