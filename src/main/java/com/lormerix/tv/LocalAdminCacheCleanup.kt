/*
 * Clears inactive cache files off the main thread, then reports the removed count or the error in
 * a toast.
 */
package com.lormerix.tv

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

private suspend fun MainActivity.localAdminCacheCleanup() = withContext(Dispatchers.IO) {
    // runCatching keeps a thrown error inside the IO block, so fold runs on the caller's context
    // and can toast it.
    runCatching { cache.clearInactive() }
}.fold(
    onSuccess = { removed -> toast("$removed kullan\u0131lmayan cache dosyas\u0131 silindi.") },
    onFailure = { error -> toast(error.message.orEmpty()) },
)
