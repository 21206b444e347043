/*
 * Submits the update installer's work on the IO dispatcher, suspending the caller until submit
 * returns.
 */
package com.lormerix.tv

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun MainActivity.offerUpdateInstall(): Unit = withContext(Dispatchers.IO) {
    updateInstaller.submit()
}
