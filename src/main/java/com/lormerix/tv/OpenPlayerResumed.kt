/*
 * Launches MainActivity for the runtime and suspends until the launch is confirmed. On the main
 * thread, under the store's identity guard, it rechecks that the expected identity is still
 * current. For automatic or boot launches it also rechecks that recovery conditions still permit
 * them, and any failed check throws instead of launching.
 */
package com.lormerix.tv

import android.content.Intent
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

private suspend fun ManagementRuntime.openPlayerResumed(
    verification: CompletableDeferred<Unit>,
    expectedIdentity: DeviceIdentity,
    automatic: Boolean,
    source: String,
    nonce: String
): Boolean {
    // The immediate dispatcher runs the block without re-dispatching when the caller is already on
    // the main thread.
    withContext(Dispatchers.Main.immediate) {
        val applied = store.runIfCurrentIdentity(expectedIdentity) {
            if (
                automatic &&
                !recoveryConditions().permits(startup.policy())
            ) {
                throw IllegalStateException(
                    "Otomatik geri getirme koşulları değişti."
                )
            }
            if (
                source == "boot" &&
                !recoveryConditions().permitsBoot(startup.policy())
            ) {
                throw IllegalStateException(
                    "Açılışta yayın koşulları değişti."
                )
            }
            val launch = Intent(context, MainActivity::class.java).apply {
                addFlags(
                    Intent.FLAG_ACTIVITY_NEW_TASK or
                        Intent.FLAG_ACTIVITY_CLEAR_TOP
                )
                putExtra(ManagementRuntime.EXTRA_LAUNCH_NONCE, nonce)
            }
            context.startActivity(launch)
        }
        check(applied) {
            "Cihaz kimliği değişti; eski açma isteği uygulanmadı."
        }
    }
    // Açılışın ekran tarafından doğrulanmasını bekler.
    verification.await()
    // Reached only after another part of the runtime completes the verification.
    return true
}
