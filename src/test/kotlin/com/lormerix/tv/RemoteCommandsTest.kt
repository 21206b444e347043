/*
 * Queues command rows at Center, runs one management poll on the main dispatcher through poll, and
 * reads acknowledgements back by command id. Setup empties the queue, serves a red PNG and an
 * empty playlist, and denies overlay drawing; teardown empties the queue again. The tests cover
 * where resync, restart and launch go with and without a screen, the result text of each device
 * command, the journal, expiry, a failing command and a registration reset within a batch, and
 * what heartbeats report.
 */
package com.lormerix.tv

import android.app.admin.DevicePolicyManager
import android.content.ComponentName
import android.graphics.Color
import java.io.File
import java.time.Instant
import java.time.ZoneOffset
import java.util.UUID
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowSettings

@RunWith(RobolectricTestRunner::class)
class RemoteCommandsTest {
    /**
     * Read through a getter, so each access returns the current test's application.
     */
    private val app get() = RuntimeEnvironment.getApplication() as SimitTvApplication
    private val runtime get() = app.management

    /** Command ids unique to this run, since the stand-in's acks.log outlives it. */
    private val run = UUID.randomUUID().toString().take(8)

    @Before
    fun pointAtCenter() {
        Center.pointApp()
        Center.commands("[]")
        Center.media("red.png", png(Color.RED))
        Center.playlist("""{"branch_id": 1, "screen_id": 1, "items": []}""")
        // Tests that need the screen-opening path turn overlay drawing on themselves.
        ShadowSettings.setCanDrawOverlays(false)
    }

    /** Commands left unacknowledged here must not reach other classes' devices. */
    @After
    fun clearCommands() = Center.commands("[]")

    /** Runs one pollOnce on the main looper; [during] runs while it is under way. */
    private fun poll(during: () -> Unit = {}) {
        // Started on Dispatchers.Main so pollOnce runs on the main looper that Robolectric drives.
        val job = CoroutineScope(Dispatchers.Main).async { runtime.pollOnce() }
        // Runs before the wait, so [during] acts while pollOnce is still suspended.
        during()
        waitUntil { job.isCompleted }
        // Rethrows a failure from pollOnce so the test fails with it.
        job.getCompletionExceptionOrNull()?.let { throw it }
    }

    private fun commands(vararg rows: String) = Center.commands(rows.joinToString(",", "[", "]"))

    /**
     * Prefixes the id with the run tag and adds expires_at only when one is given.
     */
    private fun cmd(id: String, type: String, payload: String = "{}", expires: String? = null) =
        """{"id": "$run-$id", "type": "$type", "payload": $payload${expires?.let { ", \"expires_at\": \"$it\"" } ?: ""}}"""

    /**
     * distinct() merges repeated identical acks, so the check passes only if exactly one status
     * and message pair was sent, and fails if none was.
     */
    private fun assertAck(id: String, status: String, message: String) =
        assertEquals(listOf(status to message), Center.acks("$run-$id").map { it.getString("status") to it.getString("message") }.distinct())

    /** Builds the screen the runtime asked for with startActivity, resumed and focused. */
    private fun openRequestedScreen(): MainActivity {
        // Waits for the runtime's startActivity call; nextStartedActivity then consumes that
        // intent.
        waitUntil { shadowOf(app).peekNextStartedActivity() != null }
        // Window focus is given so the launch can confirm the screen is in front and focused.
        return Robolectric.buildActivity(MainActivity::class.java, shadowOf(app).nextStartedActivity)
            .setup().windowFocusChanged(true).get()
    }

    @Test
    fun `resync, restart and launch go to the screen, else to a background sync and an opened player`() {
        Center.playlist("""{"branch_id": 1, "screen_id": 1, "items": [{"id": 1, "file": "red.png", "duration_ms": 5000}]}""")
        ShadowSettings.setCanDrawOverlays(true)
        // The launch is expected to lift this maintenance pause, as checked below.
        runtime.startup.pauseForMaintenance("test")
        commands(cmd("sync-bg", "resync"), cmd("launch", "launch_app"))
        // With no screen open, resync is queued in the background and launch_app opens the screen
        // during the poll.
        poll { openRequestedScreen() }
        assertAck("sync-bg", "completed", "Arka planda yayın eşitlemesi sıraya alındı.")
        assertAck("launch", "completed", "Yayın ekranı önde ve odakta doğrulandı.")
        assertFalse(runtime.startup.maintenancePaused())

        // Now that a screen exists, resync runs at once and reports one item; both restart
        // commands give the same text.
        commands(cmd("sync", "resync"), cmd("restart-app", "restart_app"), cmd("restart", "restart_playback"))
        poll()
        assertAck("sync", "completed", "Yayın eşitlendi: 1 içerik.")
        assertAck("restart-app", "completed", "Yayın yeniden başlatıldı.")
        assertAck("restart", "completed", "Yayın yeniden başlatıldı.")
    }

    @Test
    fun `device commands are done or refused with their own text`() {
        val cache = DeviceStore(app).cacheDirectory
        // Two files the empty playlist does not use, for clear_inactive_cache to delete.
        listOf("old-1.png", "old-2.mp4").forEach { File(cache, it).writeBytes(png(Color.BLUE)) }
        commands(
            cmd("kiosk-off", "disable_kiosk"),
            cmd("kiosk-on", "enable_kiosk"),
            cmd("home", "setup_home"),
            cmd("volume", "set_volume", """{"level": 3}"""),
            cmd("reboot", "reboot_device"),
            cmd("cache", "clear_inactive_cache"),
            cmd("policy", "set_player_policy", """{"auto_start_enabled": false}"""),
            cmd("dance", "dance"),
        )
        poll()
        assertAck("kiosk-off", "completed", "Eski launcher/kiosk ayarları temiz; yerel HOME tercihi korunuyor.")
        // disable_kiosk leaves maintenance paused.
        assertTrue(runtime.startup.maintenancePaused())
        // The expected refusal text comes from DedicatedDeviceManager itself, so this check does
        // not hard-code it.
        val refused = DedicatedDeviceManager(app).enable().second
        assertAck("kiosk-on", "failed", refused)
        assertAck("home", "failed", refused)
        assertAck("volume", "failed", "TV oynatıcıları sessiz çalışır.")
        assertAck("reboot", "failed", "TV yeniden başlatma için Android 7+ ve device owner gerekir.")
        assertAck("cache", "completed", "2 kullanılmayan cache dosyası silindi.")
        // The cache directory must end up empty.
        assertEquals(0, cache.listFiles()!!.size)
        assertAck(
            "policy", "completed",
            "Açılışta yayın: kapalı; otomatik geri getirme: açık. Ayarlar kaydedildi; ekranın açılması ayrıca doğrulanır.",
        )
        // Only auto start changed; recovery keeps its default.
        assertEquals(PlayerPolicy(autoStartEnabled = false), runtime.startup.policy())
        assertAck("dance", "failed", "Desteklenmeyen komut: dance")

        // As device owner, the reboot is asked of Android.
        val policyManager = app.getSystemService(DevicePolicyManager::class.java)!!
        // Registers the app as device owner in the shadow DevicePolicyManager so reboot_device is
        // allowed.
        shadowOf(policyManager).setDeviceOwner(ComponentName(app, SimitDeviceAdminReceiver::class.java))
        commands(cmd("reboot-owner", "reboot_device"))
        poll()
        assertAck("reboot-owner", "completed", "TV yeniden başlatma isteği verildi.")
    }

    @Test
    fun `the journal stops a re-run, expired commands are skipped, a failing one does not stop the batch, a reset does`() {
        // A result stored in the journal for "done" means that command is acknowledged with the
        // stored result, not run again.
        runtime.store.saveCommandResult("$run-done", "completed", "Önceki sonuç.")
        commands(
            cmd("done", "set_player_policy", """{"auto_start_enabled": false}"""),
            cmd("expired", "set_volume", expires = "2020-01-01T00:00:00Z"),
            cmd("bad", "set_player_policy", """{"auto_start_enabled": "evet"}"""),
            cmd("later", "clear_inactive_cache", expires = "2999-01-01T00:00:00.5+03:00"),
        )
        poll()
        assertAck("done", "completed", "Önceki sonuç.")
        // Auto start is still on, which proves the journaled policy command did not rerun.
        assertTrue(runtime.startup.policy().autoStartEnabled)
        // A command past expires_at gets no acknowledgement at all.
        assertEquals(emptyList<Any>(), Center.acks("$run-expired"))
        // The string "evet" fails this command, but the batch goes on to "later".
        assertAck("bad", "failed", "Yayın ayarları gerçek boolean olmalıdır.")
        // The far-future expiry, written with a fraction of a second and a +03:00 offset, still
        // lets the command run.
        assertAck("later", "completed", "0 kullanılmayan cache dosyası silindi.")

        // The registration is reset while the launch waits for its screen: its wait ends as a
        // failed open, and nothing more of the batch runs or is acknowledged for the old device.
        ShadowSettings.setCanDrawOverlays(true)
        commands(cmd("launch", "launch_app"), cmd("volume", "set_volume"))
        poll {
            waitUntil { shadowOf(app).peekNextStartedActivity() != null }
            // Only when the store reports a reset does the runtime get told, ending the launch's
            // wait.
            if (runtime.store.resetRegistration()) runtime.registrationReset()
        }
        assertEquals(emptyList<Any>(), Center.acks("$run-launch") + Center.acks("$run-volume"))
        // The reset leaves a blank token.
        assertEquals("", runtime.store.loadIdentity().token)
    }

    @Test
    fun `the heartbeat reports a play-once completion once, the item on screen and closed hours`() {
        Center.playlist("""{"branch_id": 1, "screen_id": 1, "items": [{"id": 1, "file": "red.png", "duration_ms": 5000}]}""")
        // The screen is built before polling so the heartbeat has an item on screen.
        val screen = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        poll()
        waitUntil { screen.managementCurrentItem() != null }
        val device = runtime.store.loadIdentity().deviceId
        // Heartbeats are read only from log text written after this point.
        val mark = Center.log().length
        fun beats() = Center.log().substring(mark).lines().filter { "heartbeat: device $device " in it }
        runtime.store.savePendingCompletion(7)
        poll()
        poll()
        // Two polls produce exactly one completion report, tied to item 1.
        assertEquals(1, beats().count { "state=completed item=1 " in it && "playback=assignment 7 completed" in it })
        // No other heartbeat mentions playback.
        assertEquals(1, beats().count { "playback=" in it })
        // The last heartbeat reports playing again.
        assertTrue(beats().last().contains("state=playing item=1 "))

        // Open for one hour, two hours from now by the server clock.
        val now = Instant.ofEpochMilli(runtime.store.serverNowMs()).atOffset(ZoneOffset.UTC).toLocalTime()
        Center.playlist(
            """{"branch_id": 1, "screen_id": 1, "items": [{"id": 1, "file": "red.png"}], "tv_operating_hours":
            {"enabled": true, "opens_at": "${now.plusHours(2).toString().take(5)}",
             "closes_at": "${now.plusHours(3).toString().take(5)}", "timezone": "UTC"}}""",
        )
        poll()
        poll()
        // Two polls later, the last heartbeat reports the screen closed.
        assertTrue(beats().last().contains("state=closed "))
    }
}
