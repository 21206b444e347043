package com.lormerix.tv

// Submits the update directly when possible; otherwise hands back the manual install intent.
internal suspend fun MainActivity.tryUpdateSession(): Any? =
    if (updateInstaller.canInstall()) {
        updateInstaller.submit()
        // Unit marks a submitted update, distinct from the intent returned below.
        Unit
    } else {
        updateInstaller.manualInstallIntent()
    }
