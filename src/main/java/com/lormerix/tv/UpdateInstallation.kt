/*
 * Runs installerReturned on the IO dispatcher, then calls offerUpdate(true) once it finishes.
 */
package com.lormerix.tv

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun MainActivity.updateInstallation() {
    withContext(Dispatchers.IO) { updateInstaller.installerReturned() }
    offerUpdate(true)
}
