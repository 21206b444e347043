/*
 * Holds a cached playlist revision with its items, timing and clock-offset values, and optional
 * assignment, branch and screen ids; branch and screen also carry known flags.
 */
package com.lormerix.tv

data class CachedManifest(
    val revision: Long,
    val activatedAt: Long,
    val items: List<CachedSignageItem>,
    val assignmentId: Int? = null,
    val playOnce: Boolean = false,
    val playlistStartAtMs: Long = 0L,
    val serverClockOffsetMs: Long = 0L,
    val branchId: Int? = null,
    val branchKnown: Boolean = false,
    val screenId: Int? = null,
    val screenKnown: Boolean = false,
)
