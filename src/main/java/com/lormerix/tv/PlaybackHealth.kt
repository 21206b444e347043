/*
 * Shared playback status: unavailable is Compose state that triggers recomposition, and the error
 * text and time are volatile fields.
 */
package com.lormerix.tv

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

internal object PlaybackHealth {
    var unavailable by mutableStateOf(false)

    @Volatile
    var lastError: String = ""

    @Volatile
    var lastErrorAt: Long = 0L
}
