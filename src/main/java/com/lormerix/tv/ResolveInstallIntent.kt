/*
 * Returns the confirmation intent, else the manual install intent, else null.
 */
package com.lormerix.tv

import android.content.Intent

internal fun MainActivity.resolveInstallIntent(): Intent? {
    return updateInstaller.confirmationIntent() ?: updateInstaller.manualInstallIntent()
}
