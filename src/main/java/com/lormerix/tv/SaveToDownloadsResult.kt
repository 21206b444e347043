/*
 * Delegates to the installer's save-to-downloads and returns its flag and message pair.
 */
package com.lormerix.tv

internal fun MainActivity.saveToDownloadsResult(): Pair<Boolean, String> = updateInstaller.saveToDownloads()
