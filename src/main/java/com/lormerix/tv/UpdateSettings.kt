/*
 * Runs reconcile on the IO dispatcher, then calls offerUpdate(true) after it completes.
 */
package com.lormerix.tv

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun MainActivity.updateSettings() {
    withContext(Dispatchers.IO) { updateInstaller.reconcile() }
    offerUpdate(true)
}
