package com.lormerix.tv

import java.util.concurrent.locks.ReentrantLock

private fun <T> ReentrantLock.withDownloadLock(block: () -> T): T {
    // Interruptible, so a stopped thread gives up waiting for the lock.
    lockInterruptibly()
    try {
        return block()
    } finally {
        unlock()
    }
}
