package com.lormerix.tv

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeoutOrNull

/**
 * Runs at most one flush job at a time in the given scope and lets callers wait for it
 * within a bounded timeout.
 */
internal class UpdateResultFlusher(
    private val scope: CoroutineScope,
    private val flush: suspend (DeviceIdentity) -> Unit,
) {
    private val lock = Any()
    private var job: Job? = null

    fun start(identity: DeviceIdentity): Job = synchronized(lock) {
        // An unfinished job is reused, so a later caller's identity is ignored until that job
        // completes.
        job?.takeIf { !it.isCompleted }?.let { return@synchronized it }
        scope.launch { flush(identity) }.also { job = it }
    }

    suspend fun awaitBounded(timeoutMs: Long = 10_000L) {
        val current = synchronized(lock) { job }
        // The join runs outside the lock; on timeout the flush job keeps running.
        withTimeoutOrNull(timeoutMs) { current?.join() }
    }

    fun cancel() {
        synchronized(lock) { job?.cancel() }
    }
}
