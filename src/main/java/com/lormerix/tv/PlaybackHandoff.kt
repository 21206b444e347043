/*
 * Tracks the request that is loading and the one on screen. A version counter goes up on every
 * begin or cancel, so a request that was overtaken can never be committed.
 */
package com.lormerix.tv

class PlaybackHandoff {
    var version: Long = 0
        private set
    var visible: PlaybackRequest? = null
        private set
    var pending: PlaybackRequest? = null
        private set

    fun begin(item: CachedSignageItem, index: Int, offsetMs: Long = 0): PlaybackRequest {
        version += 1
        val request = PlaybackRequest(version, item, index, offsetMs)
        pending = request
        return request
    }

    /**
     * Example: begin returns serial 3, then cancelPending raises version to 4, so commit(3)
     * returns null and visible stays as it was.
     */
    fun commit(serial: Long): PlaybackRequest? =
        pending
            ?.takeIf { it.serial == serial && isLatest(serial) }
            ?.also {
                visible = it
                pending = null
            }

    fun cancelPending() {
        version += 1
        pending = null
    }

    fun clear() {
        cancelPending()
        visible = null
    }

    fun isLatest(serial: Long): Boolean = serial == version
}
