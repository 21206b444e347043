/*
 * Passes the installer a launch-failure message with the error's text appended, empty when null.
 */
package com.lormerix.tv

internal fun MainActivity.reportLaunchFailure(error: Throwable) {
    updateInstaller.launchFailed(
        "Kurulum ekranı açılamadı. Diğer yöntemlerden alternatif kurulumu deneyin: ${error.message.orEmpty()}"
    )
}
