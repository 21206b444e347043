package com.lormerix.tv

/**
 * Snapshot of the elapsed-realtime clock, the wall clock and the optional boot count.
 */
internal data class LaunchBudgetClock(
    val elapsedMs: Long,
    val wallMs: Long,
    val bootCount: Long?,
)
