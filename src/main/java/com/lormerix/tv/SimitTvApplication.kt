package com.lormerix.tv

import android.app.Application
import android.util.Log
import androidx.work.Configuration
import androidx.work.Constraints
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.NetworkType
import androidx.work.PeriodicWorkRequest
import androidx.work.WorkManager
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

class SimitTvApplication : Application(), Configuration.Provider {
    /**
     * WorkManager starts on demand with its defaults at the first getInstance, so it is ready in
     * onCreate whatever order the host installs content providers in.
     */
    override val workManagerConfiguration: Configuration get() = Configuration.Builder().build()

    /**
     * Lazy, so the runtime is built on first access rather than at process start.
     */
    internal val management: ManagementRuntime by lazy { ManagementRuntime(this) }
    /**
     * SupervisorJob keeps one failed child from cancelling the rest of the scope.
     */
    private val startupScope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    override fun onCreate() {
        super.onCreate()
        // Optional legacy cleanup; a failure must not stop startup.
        runCatching { DedicatedDeviceManager(this).disable() }.onFailure {
            Log.w("SimitTV", "Optional legacy cleanup failed; player startup continues.", it)
        }
        startupScope.launch {
            // Recover update files off the main thread; a failure must not stop startup.
            runCatching {
                AppUpdateInstaller(this@SimitTvApplication, PlayerApiClient(this@SimitTvApplication))
                    .recoverAfterProcessStart()
            }.onFailure { Log.w("SimitTV", "Optional update file recovery failed; player startup continues.", it) }
        }
        // 15 minutes is WorkManager's minimum periodic interval. Runs only while a network is
        // connected.
        val request = PeriodicWorkRequest.Builder(SyncWorker::class.java, 15, TimeUnit.MINUTES)
            .setConstraints(
                Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build(),
            ).build()
        // KEEP leaves an existing schedule in place, so each process start does not reset the
        // period.
        WorkManager.getInstance(this).enqueueUniquePeriodicWork(
            "signage-preload", ExistingPeriodicWorkPolicy.KEEP, request,
        )
    }

    /**
     * Volatile because these flags are read and written from different threads.
     */
    companion object {
        /** Whether the player is in the foreground. */
        @Volatile var playerForeground: Boolean = false

        /** Whether the on-device management UI is in the foreground. */
        @Volatile var localManagementUi: Boolean = false
    }
}
