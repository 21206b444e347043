/*
 * Holds an immutable snapshot of automatic-launch bookkeeping: boot identity and elapsed-time
 * anchors, an attempt window with attempt and failure counts, a block deadline with its reason, a
 * pending launch, and stability tracking.
 */
package com.lormerix.tv

data class AutomaticLaunchState(
    val initialized: Boolean = false,
    val bootCount: Long? = null,
    val bootWallAnchor: Long = 0L,
    val lastElapsedMs: Long = 0L,
    val windowStartedMs: Long = 0L,
    val attempts: Int = 0,
    val failures: Int = 0,
    val blockedUntilMs: Long = 0L,
    val blockReason: String = "",
    val pendingNonce: String = "",
    val pendingProcess: String = "",
    val pendingSinceMs: Long = 0L,
    val pendingVerified: Boolean = false,
    val stableSinceMs: Long? = null,
    val stableProcess: String = "",
)
