/*
 * Runs a foreground service that keeps the app's management runtime alive and reports its
 * lifecycle to that runtime. onCreate creates the channel, builds a status notification and
 * promotes the service to the foreground. Only when that succeeds does it set ready and call
 * serviceStarted; otherwise it reports serviceStopped with the exception's class name and stops
 * itself. The ready flag then decides whether the service is sticky and whether onDestroy reports
 * a stop. Companion helpers start the service, re-post the notification, and derive the
 * notification text from update, contact and player state.
 */
package com.lormerix.tv

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.os.Build
import android.os.IBinder

import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat

/**
 * Görünür bir ön plan bildirimiyle yönetim çalışma zamanını ayakta tutan servis.
 */
class ManagementService : Service() {
    /**
     * Read from the application object on every access, so the application must be a
     * SimitTvApplication or the cast throws.
     */
    private val runtime: ManagementRuntime
        get() = (application as SimitTvApplication).management
    /**
     * Becomes true only after startForeground has succeeded. A failed start is therefore reported
     * once, in the catch, and not a second time from onDestroy.
     */
    private var ready = false

    override fun onCreate() {
        super.onCreate()
        try {
            createChannel(this)
            val notice = notification(this)
            // From API 34 the foreground call must carry an explicit service type.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
                // Cihaz sahibiyken sistem muafiyeti, değilse özel kullanım türü istenir.
                val type = if (DedicatedDeviceManager(this).isDeviceOwner()) {
                    ServiceInfo.FOREGROUND_SERVICE_TYPE_SYSTEM_EXEMPTED
                } else {
                    ServiceInfo.FOREGROUND_SERVICE_TYPE_SPECIAL_USE
                }
                startForeground(NOTIFICATION_ID, notice, type)
            } else {
                startForeground(NOTIFICATION_ID, notice)
            }
            ready = true
            runtime.serviceStarted()
        } catch (e: Exception) {
            // Reports only the exception's simple class name, not its message.
            runtime.serviceStopped(e.javaClass.simpleName)
            stopSelf()
        }
    }

    /**
     * A service that never reached the foreground returns START_NOT_STICKY, so the system does not
     * recreate it after it is killed.
     */
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int =
        if (ready) START_STICKY else START_NOT_STICKY

    /**
     * Binding is not supported; callers only start the service.
     */
    override fun onBind(intent: Intent?): IBinder? = null

    override fun onDestroy() {
        // Keeps serviceStarted and serviceStopped paired, because only a started service reports a
        // stop.
        if (ready) runtime.serviceStopped()
        super.onDestroy()
    }

    companion object {
        private const val CHANNEL = "device-management"
        /**
         * startForeground and refreshNotification use the same id, so notify replaces the
         * foreground notification instead of adding a second one.
         */
        private const val NOTIFICATION_ID = 71

        /**
         * Any exception from starting the service is recorded on the runtime instead of reaching
         * the caller.
         */
        fun start(context: Context) {
            try {
                ContextCompat.startForegroundService(
                    context,
                    Intent(context, ManagementService::class.java)
                )
            } catch (e: Exception) {
                (context.applicationContext as SimitTvApplication).management.recordStartFailure(e)
            }
        }

        /**
         * Rebuilds the text and re-posts it. It returns silently when the runtime is not running
         * or notifications are disabled, and it swallows any exception.
         */
        fun refreshNotification(context: Context) {
            try {
                val runtime = (context.applicationContext as SimitTvApplication).management
                if (!runtime.serviceRunning) return
                if (!NotificationManagerCompat.from(context).areNotificationsEnabled()) return
                val manager = context.getSystemService(NotificationManager::class.java)
                manager?.notify(NOTIFICATION_ID, notification(context))
            } catch (_: Exception) {
            }
        }

        private fun createChannel(context: Context) {
            // Channels exist only from API 26; on older versions the compat builder ignores the
            // channel id.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                val channel = NotificationChannel(
                    CHANNEL,
                    "TV uzaktan yönetimi",
                    NotificationManager.IMPORTANCE_LOW
                )
                context.getSystemService(NotificationManager::class.java)
                    ?.createNotificationChannel(channel)
            }
        }

        private fun notification(context: Context): Notification {
            val runtime = (context.applicationContext as SimitTvApplication).management
            val updatePending = AppUpdateInstaller(context, PlayerApiClient(context)).needsUser
            // Contact counts as stale only when it is strictly older than 60 s. For example, a
            // contact 90 000 ms ago is stale, while one exactly 60 000 ms ago is not.
            val stalePolling = System.currentTimeMillis() -
                runtime.lastContactAt > 60_000L
            // Branch order sets the precedence: a pending update outranks stale contact, which
            // outranks the player's foreground state.
            val body = when {
                updatePending -> "Güncelleme onayı bekleniyor. Uygulamayı açın."
                stalePolling -> "Merkez bağlantısı bekleniyor. Uygulamayı açmak için seçin."
                SimitTvApplication.playerForeground ->
                    "Merkez bağlantısı etkin · Yayın ekranı açık"
                else ->
                    "Merkez bağlantısı etkin · Yayın ekranı arka planda"
            }
            // Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent across rebuilds.
            // FLAG_IMMUTABLE is added only from API 23, where it exists.
            val open = PendingIntent.getActivity(
                context,
                0,
                Intent(context, MainActivity::class.java).addFlags(
                    Intent.FLAG_ACTIVITY_NEW_TASK or
                        Intent.FLAG_ACTIVITY_CLEAR_TOP
                ),
                PendingIntent.FLAG_UPDATE_CURRENT or
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        PendingIntent.FLAG_IMMUTABLE
                    } else {
                        0
                    }
            )
            // Ongoing and alert-once settings let repeated refreshes update the text without
            // alerting again.
            return NotificationCompat.Builder(context, CHANNEL)
                .setSmallIcon(android.R.drawable.ic_menu_manage)
                .setContentTitle("Simit Teknesi TV yönetimi")
                .setContentText(body)
                .setContentIntent(open)
                .setOngoing(true)
                .setOnlyAlertOnce(true)
                .setCategory(NotificationCompat.CATEGORY_SERVICE)
                .setPriority(NotificationCompat.PRIORITY_LOW)
                .build()
        }
    }
}
