/*
 * Immutable playback order with its handoff serial, item, index and start offset.
 */
package com.lormerix.tv

data class PlaybackRequest(
    val serial: Long,
    val item: CachedSignageItem,
    val index: Int,
    val offsetMs: Long,
)
