/*
 * Exercises the app's background paths under Robolectric: boot broadcasts, the boot launch retry
 * loop, the sync worker, and the management service with its notification and player relaunch
 * recovery. Each test begins with newProcess, which points the app at Center and empties its
 * commands and playlist. Each test ends with endProcess, which closes every player and service the
 * test registered and drops WorkManager's singleton. The service and player helpers add what they
 * build to closers and open, so teardown reaches them. Most assertions read the JSON from
 * PlayerStartupSettings.launchTelemetry, and time moves only by idling the main looper, so the
 * app's waits pass in fake time.
 */
package com.lormerix.tv

import android.app.NotificationManager
import android.app.admin.DevicePolicyManager
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.os.Looper
import android.os.PowerManager
import android.os.SystemClock
import androidx.core.app.NotificationCompat
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkInfo
import androidx.work.WorkManager
import androidx.work.impl.WorkManagerImpl
import java.time.Duration
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.launch
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowSettings

@RunWith(RobolectricTestRunner::class)
class BackgroundTest {
    /**
     * A getter rather than a stored value, so each access returns the application of the test that
     * is running.
     */
    private val app get() = RuntimeEnvironment.getApplication() as SimitTvApplication
    /**
     * Players still alive; close removes them, so whatever is left at teardown is still running.
     */
    private val open = mutableListOf<ActivityController<MainActivity>>()
    private val closers = mutableListOf<() -> Unit>()

    @Before
    fun newProcess() {
        // The static flag is reset so every test starts with no player marked as in the
        // foreground.
        SimitTvApplication.playerForeground = false
        Center.pointApp()
        Center.commands("[]")
        Center.playlist("""{"branch_id": 1, "screen_id": 1, "items": []}""")
        // The TV's grant of the overlay right, which allows launching from the background.
        ShadowSettings.setCanDrawOverlays(true)
    }

    /** Stops what a test left running, so its loops do not reach into the next test. */
    @After
    fun endProcess() {
        // Iterates over a copy because close removes entries from open, and changing the list
        // while looping over it would throw.
        open.toList().forEach(::close)
        closers.forEach { it() }
        forgetWorkManager()
    }

    /** WorkManager's singleton outlives Robolectric's per-test application; a new process has none. */
    private fun forgetWorkManager() = listOf("sDefaultInstance", "sDelegatedInstance").forEach {
        // Clears both static fields by reflection, so the next WorkManager.getInstance builds a
        // new instance for the current application.
        WorkManagerImpl::class.java.getDeclaredField(it).apply { isAccessible = true }.set(null, null)
    }

    /**
     * Creates the service and delivers one start with flags 0 and start id 1, the way the system
     * would for a first start.
     */
    private fun service(intent: Intent? = null) =
        Robolectric.buildService(ManagementService::class.java, intent).create().startCommand(0, 1)
            .also { closers += { it.destroy() } }

    /** The host shows the player for [intent]: created, resumed and given window focus. */
    private fun player(intent: Intent? = null) =
        Robolectric.buildActivity(MainActivity::class.java, intent).setup().windowFocusChanged(true).also { open += it }

    /**
     * Walks the activity down through pause, stop and destroy, then forgets it so endProcess does
     * not close it twice.
     */
    private fun close(player: ActivityController<MainActivity>) {
        player.pause().stop().destroy()
        open -= player
    }

    private fun telemetry(): JSONObject = PlayerStartupSettings(app).launchTelemetry()

    /**
     * Up to 3000 rounds of 100 ms, about 300 s of fake time; peek checks without consuming, and
     * the following nextStartedActivity takes that launch off the queue.
     */
    private fun nextLaunch(): Intent {
        waitUntil(rounds = 3000) { shadowOf(app).peekNextStartedActivity() != null }
        return shadowOf(app).nextStartedActivity
    }

    @Test
    fun `the boot broadcast queues the sync work, starts the service and opens the player`() {
        // The player ran before the restart; this also loads its classes ahead of the 5 s
        // confirmation window, which a first Robolectric activity can outlast.
        close(player())
        // Both broadcasts are sent; the single-entry assertions below show the second one does not
        // add a duplicate unique work.
        app.sendBroadcast(Intent(Intent.ACTION_BOOT_COMPLETED))
        app.sendBroadcast(Intent(Intent.ACTION_MY_PACKAGE_REPLACED))
        // Delivers the queued broadcasts to their receivers before anything is inspected.
        shadowOf(Looper.getMainLooper()).idle()
        val work = WorkManager.getInstance(app)
        assertEquals(1, work.getWorkInfosForUniqueWork("signage-boot-sync").get().size)
        assertEquals(1, work.getWorkInfosForUniqueWork("signage-preload").get().size)
        val started = shadowOf(app).nextStartedService
        assertEquals(ManagementService::class.java.name, started.component!!.className)
        // Runs the service with the very intent the receivers started, so it behaves as the
        // system-started instance.
        service(started)
        val launch = nextLaunch()
        // The launch carries a nonce; opening the player with this intent is what sets
        // player_launch_verified below.
        assertNotNull(launch.getStringExtra(ManagementRuntime.EXTRA_LAUNCH_NONCE))
        player(launch)
        waitUntil { telemetry().getBoolean("player_launch_verified") }
        assertEquals("boot", telemetry().getString("player_launch_last_source"))
    }

    @Test
    fun `the boot start gives up without the launch right, else retries over 65 s and then stops`() {
        val runtime = app.management
        val main = MainScope()
        // Run on the main looper, so the waits pass in the host's fake time.
        fun boot() = main.launch { runtime.requestBootPlayer(runtime.store.loadIdentity()) }
        // The boot coroutine runs on MainScope, so only idling the main looper lets its delays
        // elapse.
        fun idle(ms: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))
        ShadowSettings.setCanDrawOverlays(false)
        // Without the overlay right, idle(0) already finishes the job: no retry is scheduled at
        // all.
        val refused = boot()
        idle(0)
        assertTrue(refused.isCompleted)
        assertEquals(
            "TV arka plandan yayın açma yetkisi vermiyor; açılış tekrarları yapılmadı.",
            telemetry().getString("player_launch_last_error"),
        )
        ShadowSettings.setCanDrawOverlays(true)
        val power = shadowOf(app.getSystemService(PowerManager::class.java))
        // The screen is reported off for the first 40 s of the retry loop.
        power.setIsInteractive(false)
        val startedAt = SystemClock.uptimeMillis()
        val job = boot()
        // Each idle ends at an absolute offset from startedAt: 40 s with the screen off, then 64.9
        // s where no launch may have happened yet, then 200 ms more to 65.1 s where one must have.
        idle(startedAt + 40_000 - SystemClock.uptimeMillis())
        power.setIsInteractive(true)
        idle(startedAt + 64_900 - SystemClock.uptimeMillis())
        assertNull(shadowOf(app).nextStartedActivity)
        idle(200)
        assertNotNull(shadowOf(app).nextStartedActivity?.getStringExtra(ManagementRuntime.EXTRA_LAUNCH_NONCE))
        // Nobody confirms the fifth try: after 5 s it fails and the loop is over.
        idle(5_000)
        assertTrue(job.isCompleted)
        assertFalse(telemetry().getBoolean("player_launch_verified"))
        // A further minute of fake time brings no launch, so the loop has stopped.
        idle(60_000)
        assertNull(shadowOf(app).nextStartedActivity)
    }

    @Test
    fun `the sync worker polls and syncs the media while no screen is open, and starts the service as device owner`() {
        Center.media("red.png", png(Color.RED))
        Center.playlist("""{"branch_id": 1, "screen_id": 1, "items": [{"id": 1, "file": "red.png", "duration_ms": 5000}]}""")
        // Drops any instance left over, so getInstance below creates one bound to this test's
        // application.
        forgetWorkManager()
        val work = WorkManager.getInstance(app)
        // Enqueues one SyncWorker run and waits until it reaches a finished state, returning that
        // state.
        fun run(): WorkInfo.State {
            val request = OneTimeWorkRequest.from(SyncWorker::class.java)
            work.enqueue(request)
            waitUntil { work.getWorkInfoById(request.id).get()!!.state.isFinished }
            return work.getWorkInfoById(request.id).get()!!.state
        }
        assertEquals(WorkInfo.State.SUCCEEDED, run())
        val id = DeviceStore(app).loadIdentity().deviceId
        // A heartbeat line naming this device in the center log shows that the worker polled the
        // center.
        assertTrue(Center.log().contains("heartbeat: device $id "))
        assertEquals(listOf("red.png"), DeviceStore(app).loadManifest()!!.items.map { it.name })
        // Without device ownership the worker starts no service.
        assertNull(shadowOf(app).nextStartedService)
        shadowOf(app.getSystemService(DevicePolicyManager::class.java))
            .setDeviceOwner(ComponentName(app, SimitDeviceAdminReceiver::class.java))
        // The same work, once the app is device owner, now starts ManagementService.
        assertEquals(WorkInfo.State.SUCCEEDED, run())
        assertEquals(ManagementService::class.java.name, shadowOf(app).nextStartedService.component!!.className)
    }

    @Test
    fun `the service notification follows the state, and a refused start is reported`() {
        val refused = Robolectric.buildService(ManagementService::class.java)
        // startForeground throws, so create takes the refused path: the error class name is
        // recorded and the service stops itself.
        shadowOf(refused.get()).setThrowInStartForeground(IllegalStateException("no foreground"))
        refused.create()
        assertEquals("IllegalStateException", app.management.serviceError)
        assertTrue(shadowOf(refused.get()).isStoppedBySelf)
        val notifications = shadowOf(app.getSystemService(NotificationManager::class.java))
        // Text of the most recently posted notification, or null if none has been posted.
        fun text() = notifications.allNotifications.lastOrNull()?.extras?.getCharSequence(NotificationCompat.EXTRA_TEXT)?.toString()
        service()
        // Shown right after start, before the first exchange with the center has completed.
        assertEquals("Merkez bağlantısı bekleniyor. Uygulamayı açmak için seçin.", text())
        waitUntil { text() == "Merkez bağlantısı etkin · Yayın ekranı arka planda" }
        player()
        waitUntil { text() == "Merkez bağlantısı etkin · Yayın ekranı açık" }
        // An update prepared earlier now waits for the person.
        app.getSharedPreferences("remote_update", Context.MODE_PRIVATE).edit().putString("phase", "awaiting_user").commit()
        waitUntil { text() == "Güncelleme onayı bekleniyor. Uygulamayı açın." }
    }

    @Test
    fun `a closed player is relaunched and confirmed by its nonce, and three failures pause the relaunches`() {
        // With the service running, closing the player triggers a recovery relaunch.
        service()
        close(player())
        val relaunch = nextLaunch()
        assertNotNull(relaunch.getStringExtra(ManagementRuntime.EXTRA_LAUNCH_NONCE))
        player(relaunch)
        waitUntil { telemetry().getBoolean("player_launch_verified") }
        assertEquals("recovery", telemetry().getString("player_launch_last_source"))
        // The player closes again at once, and the next two relaunches never reach the front.
        close(open.single())
        // These two launches are consumed but never opened as players, so neither is confirmed and
        // each counts as a failure.
        nextLaunch()
        nextLaunch()
        // The first failure came after the confirmed relaunch closed, so the count reaches three
        // with the two unopened launches.
        waitUntil(rounds = 3000) { telemetry().getInt("automatic_recovery_failures") == 3 }
        assertTrue(telemetry().getBoolean("automatic_recovery_blocked"))
        assertEquals("launch_failed", telemetry().getString("automatic_recovery_block_reason"))
    }
}
