/*
 * Runs remote management for a TV player device. A polling loop registers the device when it has
 * no token, flushes pending update results and sends a heartbeat with the current status, then
 * runs each returned command, saving its result before acknowledging it so that a repeated command
 * is only acknowledged again. Polling and player recovery keep running while the foreground
 * service or a live MainActivity exists. openPlayer starts MainActivity with a nonce and waits up
 * to five seconds for confirmPlayerLaunch to complete the pending deferred. Identity is captured
 * at the start of each operation and checked again after blocking steps, and registrationReset
 * cancels the work tied to an identity.
 */
package com.lormerix.tv

import android.app.KeyguardManager
import android.app.admin.DevicePolicyManager
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.PowerManager
import android.os.SystemClock
import java.lang.ref.WeakReference
import java.util.UUID
import java.util.concurrent.CancellationException
import kotlin.random.Random
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.delay
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.runInterruptible
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

internal class ManagementRuntime(
    internal val context: Context,
) {
    internal companion object {
        /**
         * Intent extra holding the launch request id; confirmPlayerLaunch compares the nonce it
         * receives with the id stored in pendingLaunch.
         */
        const val EXTRA_LAUNCH_NONCE = "com.lormerix.tv.LAUNCH_NONCE"
    }

    /**
     * The SupervisorJob keeps a failed child (sync, update, boot, flush) from cancelling the
     * polling loop or its siblings. Children launched here run on the main thread unless they
     * switch dispatcher, as the boot job does.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)
    /**
     * Serializes pollOnce, so the loop and any other caller never send heartbeats or process
     * commands at the same time.
     */
    private val polling = Mutex()
    private var loop: Job? = null
    private var updateJob: Job? = null
    private var syncJob: Job? = null
    private var bootJob: Job? = null

    internal val store = DeviceStore(context)
    private val api = PlayerApiClient(context)
    private val cache = MediaCacheRepository(store, api)
    private val dedicated = DedicatedDeviceManager(context)
    internal val updater = AppUpdateInstaller(context, api)

    /**
     * A weak reference, so the runtime never keeps an activity alive; activity() also skips an
     * activity that is finishing or destroyed.
     */
    @Volatile private var screen = WeakReference<MainActivity>(null)
    /**
     * Set only by playerFocusChanged for the attached activity and cleared when that activity
     * detaches; observePlayerStability requires it for a stable player.
     */
    @Volatile private var focusedPlayer = false
    internal val startup = PlayerStartupSettings(context)
    private val launchMutex = Mutex()
    /**
     * Request id and confirmation deferred of the one launch awaiting proof. launchMutex allows
     * only one openPlayer at a time, so there is at most one pending entry.
     */
    @Volatile private var pendingLaunch: Pair<String, CompletableDeferred<Unit>>? = null
    /**
     * The supervisor receives callbacks to read conditions, report stability and relaunch with
     * automatic = true, which subjects the relaunch to the policy checks in openPlayer.
     */
    private val recovery = PlayerRecoverySupervisor(
        scope,
        startup,
        { recoveryConditions() },
        { observePlayerStability() },
        { openPlayer("recovery", automatic = true) },
    )
    /**
     * One update-result flush at a time. A failed flush keeps its result pending for the next
     * poll.
     */
    private val resultFlusher = UpdateResultFlusher(scope) { identity ->
        try {
            // runInterruptible lets cancellation of the flusher interrupt the blocking IO thread
            // rather than wait for the network call to finish.
            runInterruptible(Dispatchers.IO) { flushPolledResult(identity) }
        } catch (error: CancellationException) {
            // Cancellation is rethrown so that resultFlusher.cancel() in registrationReset
            // actually stops the flush.
            throw error
        } catch (error: Exception) {
        }
    }
    @Volatile var serviceRunning = false; private set
    /**
     * Truncated to 300 characters by serviceStopped; recordStartFailure stores only the
     * exception's class name.
     */
    @Volatile var serviceError = ""; private set
    /**
     * Wall-clock milliseconds of the last heartbeat that returned without throwing; zero until
     * then.
     */
    @Volatile var lastContactAt = 0L; private set
    /**
     * Measured with elapsedRealtime, so changes to the wall clock do not affect the 30-second
     * background sync throttle.
     */
    private var lastSyncAttemptAt = 0L

    /**
     * Reports which host currently delivers commands, in the order service, live activity, worker.
     */
    val commandChannel: String
        get() = when {
            serviceRunning -> "foreground_service"
            activity() != null -> "activity"
            else -> "worker"
        }

    private fun activity(): MainActivity? = screen.get()?.takeIf { !it.isFinishing && !it.isDestroyed }

    fun attach(activity: MainActivity) {
        screen = WeakReference(activity)
        startPolling()
        recovery.start()
    }

    /**
     * Only the matching activity clears the reference, so a newer activity that attached first is
     * not dropped. The loop and recovery stop only when neither host remains.
     */
    fun detach(activity: MainActivity) {
        if (screen.get() === activity) {
            screen.clear()
            focusedPlayer = false
        }
        if (!serviceRunning && activity() == null) {
            loop?.cancel()
            recovery.stop()
        }
    }

    fun serviceStarted() {
        serviceRunning = true
        serviceError = ""
        startPolling()
        recovery.start()
    }

    /**
     * Stopping the service leaves polling running if an activity is still attached.
     */
    fun serviceStopped(error: String = "") {
        serviceRunning = false
        serviceError = error.take(300)
        if (activity() == null) {
            loop?.cancel()
            recovery.stop()
        }
    }

    fun recordStartFailure(error: Exception) {
        serviceError = error.javaClass.simpleName
    }

    /**
     * startPolling does nothing while a loop is active. The first round waits 0 to 2,999 ms and
     * later rounds wait 12,000 to 18,000 ms, so round times vary.
     */
    private fun startPolling() {
        if (loop?.isActive == true) return
        loop = scope.launch {
            delay(Random.nextLong(0, 3_000))
            while (isActive) {
                try {
                    pollOnce()
                    // Ekran yokken yayın içeriği arka planda eşitlenir.
                    if (activity() == null && SystemClock.elapsedRealtime() - lastSyncAttemptAt >= 30_000L) {
                        // requestBackgroundSync records the attempt time itself, so with rounds
                        // about 15 s apart a background sync starts roughly every second or third
                        // round while no screen exists.
                        requestBackgroundSync()
                    }
                } catch (error: CancellationException) {
                    throw error
                } catch (error: Exception) {
                    // Geçici hatalar bir sonraki turda yeniden denenir.
                }
                // Runs after every round, including failed ones, so the notification reflects the
                // latest state.
                ManagementService.refreshNotification(context)
                if (store.isPlaybackSuspended()) activity()?.suspendForBranch()
                delay(Random.nextLong(12_000L, 18_001L))
            }
        }
    }

    /**
     * pollOnce always runs on the main thread under the polling lock. If saving the new
     * registration fails because the stored identity changed meanwhile, the round ends without a
     * heartbeat.
     */
    suspend fun pollOnce(): Unit = withContext(Dispatchers.Main.immediate) {
        polling.withLock {
            var identity = store.loadIdentity()
            if (identity.token.isBlank()) {
                identity = runInterruptible(Dispatchers.IO) { api.register(identity) }.also { registered ->
                    if (!store.saveIdentityIfUnchanged(identity, registered)) return@withLock
                }
            }
            // Bu adımdaki bir hata komutların işlenmesini engellemez.
            try {
                // Failures in this step are swallowed; the heartbeat is still sent.
                withContext(Dispatchers.IO) { refreshStoredState(context, identity) }
            } catch (error: CancellationException) {
                throw error
            } catch (error: Exception) {
            }
            val completedCommand = store.loadPendingCompletion()
            // The current item is read only while the player is in the foreground, so a background
            // activity reports idle.
            val currentItem = if (SimitTvApplication.playerForeground) activity()?.managementCurrentItem() else null
            val commands = try {
                runInterruptible(Dispatchers.IO) {
                    // Status priority is completed, then playing, then idle. For example, a
                    // pending completion with an item on screen is reported as "completed".
                    api.heartbeat(
                        identity,
                        when {
                            completedCommand != null -> "completed"
                            currentItem != null -> "playing"
                            else -> "idle"
                        },
                        store.loadManifest()?.activatedAt,
                        completedCommand,
                        currentItem,
                    )
                }
            } catch (error: ApiException) {
                // 401: cihaz sunucudan kaldırılmış; kayıt sıfırlanır ve hata yine iletilir.
                if (error.statusCode == 401) handleDeviceRemoved(identity)
                // After a 401 reset the error is rethrown, so this round processes no commands and
                // the loop's catch absorbs it.
                throw error
            }
            // Set only after the heartbeat succeeds; a failed or rejected heartbeat leaves the
            // previous time.
            lastContactAt = System.currentTimeMillis()
            // Bu arada yazılmış başka bir tamamlanma kaydı silinmesin.
            if (completedCommand != null &&
                store.loadPendingCompletion() == completedCommand
            ) {
                store.savePendingCompletion(null)
            }
            for (command in commands) {
                // Stops the batch if an earlier command or a concurrent reset changed the
                // identity, so later commands are not run for an outdated registration.
                if (store.loadIdentity() != identity) break
                // Expiry is judged against server time from the store. Expired commands get no
                // saved result and no acknowledgement.
                if (!command.isExpired(store.serverNowMs())) {
                    try {
                        // Each command fails on its own, so one error does not skip the rest of
                        // the batch.
                        process(identity, command)
                    } catch (error: CancellationException) {
                        throw error
                    } catch (error: Exception) {
                    }
                }
            }
        }
    }

    private suspend fun process(identity: DeviceIdentity, command: DeviceCommand) {
        // A saved result means the command already ran (or its outcome is unknown); it is only
        // acknowledged again, never executed twice.
        store.loadCommandResult(command.id)?.let { saved ->
            acknowledge(identity, command.id, saved.first, saved.second)
            return
        }
        // While an update job is active, a second install_update returns without saving a result
        // or acknowledging.
        if (command.type == "install_update") {
            if (updateJob?.isActive == true) return
            // Güncelleme hazırlığı komut döngüsünü bloklamadan ayrı işte çalışır.
            updateJob = scope.launch {
                try {
                    // On success nothing is saved or acknowledged here; only a failed preparation
                    // is stored and acknowledged.
                    val (ok, message) = runInterruptible(Dispatchers.IO) { updater.prepare(command, identity) }
                    if (store.loadIdentity() != identity) return@launch
                    if (!ok) {
                        // runIfCurrentIdentity returning false means the identity changed, so the
                        // failure is neither saved nor sent.
                        if (!store.runIfCurrentIdentity(identity) {
                                store.saveCommandResult(command.id, "failed", message)
                            }
                        ) {
                            return@launch
                        }
                        // Checked again because the identity can change between saving and
                        // acknowledging.
                        if (store.loadIdentity() != identity) return@launch
                        acknowledge(identity, command.id, "failed", message)
                    }
                    ManagementService.refreshNotification(context)
                } catch (error: CancellationException) {
                    throw error
                } catch (error: Exception) {
                }
            }
            return
        }
        // İşlem yarıda kesilirse komut tekrar çalıştırılmasın diye sonuç önceden belirsiz olarak kaydedilir.
        if (!store.runIfCurrentIdentity(identity) {
                store.saveCommandResult(
                    command.id,
                    "failed",
                    "İşlem sırasında bağlantı kesildi; sonuç belirsiz. Tekrar için yeni komut gönderin.",
                )
            }
        ) {
            return
        }
        val (ok, message) = try {
            execute(command, identity)
        } catch (error: CancellationException) {
            throw error
        } catch (error: Exception) {
            // Any exception from execute becomes a failed result carrying its message, or a
            // generic text when the message is null.
            false to (error.message ?: "Komut uygulanamadı.")
        }
        val status = if (ok) "completed" else "failed"
        if (!store.runIfCurrentIdentity(identity) { store.saveCommandResult(command.id, status, message) }) {
            return
        }
        // The result is kept locally even when the identity changes before acknowledgement.
        if (store.loadIdentity() != identity) return
        acknowledge(identity, command.id, status, message)
    }

    /**
     * Errors from the acknowledgement propagate to the caller; in pollOnce they are caught for
     * each command.
     */
    private suspend fun acknowledge(identity: DeviceIdentity, id: String, status: String, message: String) {
        withContext(Dispatchers.IO) { api.acknowledgeCommand(identity, id, status, message) }
    }

    /**
     * Maps each command type to a success flag and a message for the center. Unknown types fail
     * with a message naming the type.
     */
    private suspend fun execute(command: DeviceCommand, identity: DeviceIdentity): Pair<Boolean, String> = when (command.type) {
        "resync" -> {
            val currentActivity = activity()
            if (currentActivity != null) {
                currentActivity.executeManagedCommand(command)
            } else {
                requestBackgroundSync()
                true to "Arka planda yayın eşitlemesi sıraya alındı."
            }
        }
        "restart_app", "restart_playback" -> {
            val currentActivity = activity()
            if (currentActivity != null && SimitTvApplication.playerForeground) {
                currentActivity.executeManagedCommand(command)
            } else {
                openPlayer("remote_command", expectedIdentity = identity)
            }
        }
        "launch_app" -> openPlayer("remote_command", expectedIdentity = identity)
        "disable_kiosk" -> {
            // The maintenance pause is recorded before kiosk mode is disabled, and
            // recoveryConditions reports it to recovery.
            startup.pauseForMaintenance("remote_maintenance")
            dedicated.disable(activity())
        }
        "enable_kiosk", "setup_home" -> dedicated.enable()
        "set_volume" -> false to "TV oynatıcıları sessiz çalışır."
        "reboot_device" -> if (dedicated.isDeviceOwner() && Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            val policy = context.getSystemService(Context.DEVICE_POLICY_SERVICE) as DevicePolicyManager
            policy.reboot(ComponentName(context, SimitDeviceAdminReceiver::class.java))
            true to "TV yeniden başlatma isteği verildi."
        } else false to "TV yeniden başlatma için Android 7+ ve device owner gerekir."
        "clear_inactive_cache" -> withContext(Dispatchers.IO) {
            true to "${cache.clearInactive()} kullanılmayan cache dosyası silindi."
        }
        "set_player_policy" -> {
            // Converts the JSON payload into a map from each key to its raw value, which
            // PlayerPolicyUpdate.parse reads.
            val raw = command.payload.keys().asSequence().associateWith(command.payload::opt)
            var applied: PlayerPolicy? = null
            // If the identity changed, check throws an IllegalStateException with this message;
            // process records it as a failed result.
            check(
                store.runIfCurrentIdentity(identity) {
                    applied = startup.apply(PlayerPolicyUpdate.parse(raw), dedicated.canLaunchFromBackground())
                }
            ) { "Cihaz kimliği değişti; eski politika uygulanmadı." }
            // Recovery is stopped when no host remains; otherwise it is told that settings
            // changed.
            if (!serviceRunning && activity() == null) recovery.stop() else recovery.settingsChanged()
            // Turning off auto-start also cancels any boot launch retries still running.
            if (applied?.autoStartEnabled == false) bootJob?.cancel()
            // Non-null here, because check passed only when the block ran and assigned applied.
            val policy = checkNotNull(applied)
            true to (
                "Açılışta yayın: ${if (policy.autoStartEnabled) "açık" else "kapalı"}; " +
                    "otomatik geri getirme: ${if (policy.foregroundRecoveryEnabled) "açık" else "kapalı"}. " +
                    "Ayarlar kaydedildi; ekranın açılması ayrıca doğrulanır."
                )
        }
        else -> false to "Desteklenmeyen komut: ${command.type}"
    }

    /**
     * Builds a fresh snapshot on each call. If the power or keyguard service is missing or throws,
     * interactive and unlocked become false, so the screen is treated as not presentable.
     */
    internal fun recoveryConditions(): PlayerRecoveryConditions {
        val managementActive = serviceRunning || activity() != null
        val backgroundAllowed = dedicated.canLaunchFromBackground()
        val interactive = runCatching { (context.getSystemService(Context.POWER_SERVICE) as? PowerManager)?.isInteractive == true }.getOrDefault(false)
        val unlocked = runCatching { (context.getSystemService(Context.KEYGUARD_SERVICE) as? KeyguardManager)?.isKeyguardLocked == false }.getOrDefault(false)
        val playerForeground = SimitTvApplication.playerForeground
        // The device is waiting for the user during these updater phases, a pending home app
        // choice, local management UI or update work in the activity.
        val waitingForUser = updater.phase in setOf(
            "permission_required",
            "ready",
            "awaiting_user",
            "installing",
        ) || dedicated.homeSelectionPending() || SimitTvApplication.localManagementUi ||
            activity()?.updateWorkInFlight == true
        return PlayerRecoveryConditions(
            managementActive,
            backgroundAllowed,
            interactive,
            unlocked,
            playerForeground,
            waitingForUser,
            startup.maintenancePaused(),
            store.isPlaybackSuspended(),
            store.isOutsideOperatingHours(),
        )
    }

    /**
     * True when leaving the player is expected (screen off or locked, user interaction,
     * maintenance, suspension or closed hours) rather than a sign of instability.
     */
    private fun PlayerRecoveryConditions.safePlayerExit(): Boolean =
        !interactive || !unlocked || waitingForUser || maintenancePaused || playbackSuspended || outsideOperatingHours

    internal fun observePlayerStability() {
        val conditions = recoveryConditions()
        // The player counts as stable only when it is focused, in the foreground and has no
        // expected reason to leave.
        val stable = focusedPlayer && conditions.foreground && !conditions.safePlayerExit()
        startup.observePlayerStability(
            stable,
            conditions.safePlayerExit(),
            !conditions.foreground,
        )
    }

    fun playerFocusChanged(activity: MainActivity, focused: Boolean, safeExit: Boolean = false) {
        // Events from an activity other than the attached one are ignored.
        if (screen.get() !== activity) return
        focusedPlayer = focused
        // The caller's safeExit flag or the current conditions can each mark the focus loss as
        // expected.
        val safeExitNow = safeExit || recoveryConditions().safePlayerExit()
        startup.observePlayerStability(focused && !safeExitNow, safeExitNow, !SimitTvApplication.playerForeground)
    }

    /**
     * Launch requests run one at a time. Automatic and boot launches must pass policy checks and
     * reserve an attempt. Every attempt after reservation is recorded with its result.
     */
    internal suspend fun openPlayer(
        source: String,
        automatic: Boolean = false,
        expectedIdentity: DeviceIdentity = store.loadIdentity(),
    ): Pair<Boolean, String> = launchMutex.withLock {
        // Rejects requests made for an older identity before anything is recorded.
        if (store.loadIdentity() != expectedIdentity) {
            return@withLock false to "Cihaz kimliği değişti; eski açma isteği uygulanmadı."
        }
        if (automatic && !recoveryConditions().permits(startup.policy())) {
            return@withLock false to "Otomatik geri getirme koşulları uygun değil."
        }
        if (source == "boot" && !recoveryConditions().permitsBoot(startup.policy())) {
            return@withLock false to "Açılışta yayın için güç/izin/bakım/yayın koşulları uygun değil."
        }
        // Otomatik ve açılış denemeleri için önce deneme hakkı ayrılır.
        val requestId = UUID.randomUUID().toString()
        if (automatic || source == "boot") {
            val (reserved, message) = startup.reserveAutomaticLaunch(requestId)
            if (!reserved) return@withLock false to message
        }
        startup.recordLaunchAttempt(requestId, source)
        // A screen that is off, locked or waiting for the user is recorded as a failed attempt
        // rather than launched over.
        val blockedByPresentation = recoveryConditions().let { !it.interactive || !it.unlocked || it.waitingForUser }
        if (blockedByPresentation) {
            val message = "TV beklemede, kilitli veya kurulum/izin/bakım ekranı açık; yayın öne getirilmedi."
            startup.recordLaunchResult(requestId, false, message)
            return@withLock false to message
        }
        // Without permission to launch from the background, launching is attempted only when the
        // player is already in the foreground.
        if (!dedicated.canLaunchFromBackground() && !SimitTvApplication.playerForeground) {
            val message = "Bu TV arka plandan yayın açma izni vermiyor. Uzaktan yayın açma izni veya mevcut cihaz yönetimi gerekir."
            startup.recordLaunchResult(requestId, false, message)
            return@withLock false to message
        }
        // An explicit remote open ends a maintenance pause, for example one set by disable_kiosk.
        if (source == "remote_command") startup.clearMaintenancePause()
        val confirmed = CompletableDeferred<Unit>()
        // Set before startActivity, so a confirmation that arrives immediately finds the pending
        // entry.
        pendingLaunch = requestId to confirmed
        try {
            // The timeout is 5 seconds. A timeout yields null, and an identity change inside the
            // block yields false; both count as a failed launch.
            val resumed = withTimeoutOrNull(5_000L) {
                if (store.loadIdentity() != expectedIdentity) return@withTimeoutOrNull false
                // Yayın ekranı nonce ile açılır; onayı confirmPlayerLaunch verir.
                val intent = Intent(context, MainActivity::class.java)
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_REORDER_TO_FRONT)
                    .putExtra(EXTRA_LAUNCH_NONCE, requestId)
                context.startActivity(intent)
                confirmed.await()
                true
            }
            val launched = resumed == true
            val message = if (launched) "Yayın ekranı önde ve odakta doğrulandı."
            else "Android/OEM yayın ekranını öne getirmedi veya odak doğrulanamadı."
            // A success is recorded with an empty message; the caller still receives the
            // confirmation text.
            startup.recordLaunchResult(requestId, launched, if (launched) "" else message)
            launched to message
        } catch (error: CancellationException) {
            val message = "Yayın açma doğrulaması kesildi."
            startup.recordLaunchResult(requestId, false, message)
            // Only this caller's own cancellation goes on; a cancelled confirmation is a failed open.
            currentCoroutineContext().ensureActive()
            false to message
        } catch (error: Exception) {
            val message = "Yayın ekranı açılamadı: ${error.message.orEmpty()}"
            startup.recordLaunchResult(requestId, false, message)
            false to message
        } finally {
            // Cleared only if the entry is still this request's, so a newer launch's entry is
            // never dropped.
            if (pendingLaunch?.first == requestId) pendingLaunch = null
        }
    }

    /**
     * Completes the pending launch only when PlayerLaunchProof accepts the nonce together with
     * foreground, focus and attachment state; otherwise the request keeps waiting until its
     * timeout.
     */
    fun confirmPlayerLaunch(activity: MainActivity, nonce: String?) {
        val launch = pendingLaunch
        if (launch != null && PlayerLaunchProof.matches(
                launch.first,
                nonce,
                activity.isLaunchForegroundVerified(),
                activity.hasWindowFocus(),
                screen.get() === activity,
                SimitTvApplication.playerForeground,
                SimitTvApplication.localManagementUi,
            )
        ) {
            launch.second.complete(Unit)
        }
    }

    fun requestBootPlayer() {
        // Only one boot job runs at a time; it runs on Dispatchers.Default, not the main thread.
        if (bootJob?.isActive == true) return
        val identity = store.loadIdentity()
        // The identity is captured now, so a registration change during the retries ends them
        // unless only the registration was pending.
        bootJob = scope.launch(Dispatchers.Default) { requestBootPlayer(identity) }
    }

    /**
     * If a screen exists, it handles the removal. Otherwise runtime state is cleared only when
     * resetRegistration reports that it reset this identity.
     */
    private suspend fun handleDeviceRemoved(identity: DeviceIdentity) {
        val currentActivity = activity()
        if (currentActivity != null) {
            currentActivity.handleDeviceRemoved(identity)
            return
        }
        if (store.resetRegistration(identity)) registrationReset()
    }

    /**
     * Settles the stored update state and sends its result to the center before the heartbeat.
     */
    private suspend fun refreshStoredState(context: Context, identity: DeviceIdentity) {
        // The notification is refreshed after the flush so it shows the settled update state.
        resultFlusher.start(identity)
        resultFlusher.awaitBounded()
        ManagementService.refreshNotification(context)
    }

    /**
     * Cancels all work tied to the old identity. A waiting launch is recorded as failed and its
     * deferred cancelled, which openPlayer turns into a failed result.
     */
    fun registrationReset() {
        bootJob?.cancel()
        resultFlusher.cancel()
        pendingLaunch?.let { (requestId, deferred) ->
            startup.recordLaunchResult(requestId, false, "Cihaz kimliği değişti; açma doğrulaması iptal edildi.")
            deferred.cancel(CancellationException("Cihaz kimliği değişti."))
        }
        pendingLaunch = null
        updateJob?.cancel()
        updater.discardStaleIdentity()
    }

    fun requestBackgroundSync() {
        if (syncJob?.isActive == true) return
        // The time is stamped when the job starts, so failed syncs also count toward the 30-second
        // throttle.
        lastSyncAttemptAt = SystemClock.elapsedRealtime()
        syncJob = scope.launch {
            try {
                syncInBackground()
            } catch (error: CancellationException) {
                throw error
            } catch (error: Exception) {
            }
        }
    }

    /**
     * Waits for any update preparation, then flushes results for the identity stored now.
     */
    suspend fun awaitPendingUpdate() = withContext(Dispatchers.Main.immediate) {
        updateJob?.join()
        // The prepared update's result reaches the center in the same run.
        resultFlusher.start(store.loadIdentity())
        resultFlusher.awaitBounded()
    }

    suspend fun syncInBackground() {
        // Skipped whenever a screen exists; the check runs on the main thread.
        if (withContext(Dispatchers.Main.immediate) { activity() != null }) return
        runInterruptible(Dispatchers.IO) {
            val identity = store.loadIdentity()
            if (identity.token.isBlank()) return@runInterruptible
            // Read before the fetch and used as the playback generation when the response has no
            // "_playback_generation" field.
            val branchGeneration = store.branchGeneration()
            val body = api.fetchNow(identity)
            // İstek sürerken kimlik değiştiyse eski manifest etkinleştirilmez.
            if (store.loadIdentity() == identity && !SimitTvApplication.playerForeground) {
                cache.prepareAndActivate(
                    body,
                    identity,
                    body.optLong("_playback_generation", branchGeneration),
                )
                cache.preload(api.fetchPreload(identity))
            }
        }
    }
}
