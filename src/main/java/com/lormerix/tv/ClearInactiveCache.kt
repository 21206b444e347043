/*
 * Clears inactive cache files on the IO dispatcher, then toasts either the deleted-file count or
 * the error's message, empty when it has none.
 */
package com.lormerix.tv

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun MainActivity.clearInactiveCache() {
    val message = withContext(Dispatchers.IO) {
        runCatching { cache.clearInactive() }
    }.fold(
        onSuccess = { "$it kullanılmayan cache dosyası silindi." },
        onFailure = { error -> error.message.orEmpty() },
    )
    toast(message)
}
