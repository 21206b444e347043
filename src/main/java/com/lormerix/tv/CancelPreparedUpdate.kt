/*
 * Runs the installer's cancel on the IO dispatcher, then long-toasts the message it returns.
 */
package com.lormerix.tv

import android.widget.Toast
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun MainActivity.cancelPreparedUpdateAndReport() {
    val result = withContext(Dispatchers.IO) { updateInstaller.cancelPreparedUpdate() }
    toast(result.second, Toast.LENGTH_LONG)
}
