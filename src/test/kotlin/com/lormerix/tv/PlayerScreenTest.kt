/*
 * Drives MainActivity end to end under Robolectric against Center. Setup points the app at Center,
 * empties the command queue and serves a red and a blue PNG. Each test sets a playlist JSON,
 * builds the activity, and then polls with waitUntil on screenText, managementCurrentItem,
 * DeviceStore or Center.log, because registration, download and playback all run asynchronously
 * after setup. The cases cover showing the registered device number, a rotating two-item playlist,
 * a play-once completion reported by heartbeat, and how a rejected token, branch flags and
 * operating hours change the screen.
 */
package com.lormerix.tv

import android.graphics.Color
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class PlayerScreenTest {
    @Before
    fun pointAtCenter() {
        Center.pointApp()
        Center.commands("[]")
        Center.media("red.png", png(Color.RED))
        Center.media("blue.png", png(Color.BLUE))
    }

    @Test
    fun `the screen starts, registers and shows the device number`() {
        Center.playlist("""{"branch_id": 1, "screen_id": 1, "items": []}""")
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // The label appears only after registration finishes, so the test waits for it instead of
        // reading it once.
        waitUntil { activity.screenText().any { it.startsWith("Cihaz numarası: ") } }
        // The number shown must be the id DeviceStore persisted.
        val id = DeviceStore(activity).loadIdentity().deviceId
        assertTrue(activity.screenText().contains("Cihaz numarası: $id"))
    }

    @Test
    fun `a two-image playlist is downloaded, activated and shown in order`() {
        Center.playlist(
            """{"branch_id": 1, "screen_id": 1, "assignment": {"id": 7, "version": 3},
            "items": [{"id": 1, "name": "Kırmızı", "file": "red.png", "duration_ms": 5000},
                      {"id": 2, "name": "Mavi", "file": "blue.png", "duration_ms": 5000}]}""",
        )
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        waitUntil { activity.managementCurrentItem() != null }
        val first = activity.managementCurrentItem()!!.name
        // Waits for a second, different name to prove the playlist advances; the two names are
        // compared as a set because the test does not fix which item plays first.
        waitUntil { activity.managementCurrentItem()?.name.let { it != null && it != first } }
        assertEquals(setOf("Kırmızı", "Mavi"), setOf(first, activity.managementCurrentItem()!!.name))
        // Both items must be in the stored manifest, not just shown.
        assertEquals(2, DeviceStore(activity).loadManifest()!!.items.size)
    }

    @Test
    fun `a play-once assignment plays once and the next heartbeat reports it completed`() {
        Center.playlist(
            """{"branch_id": 1, "screen_id": 1, "playlist_start_at_ms": 4102444800000,
            "assignment": {"id": 31, "version": 1, "play_once": true},
            "items": [{"id": 1, "name": "Bir kez", "file": "red.png", "duration_ms": 1000}]}""",
        )
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        waitUntil { activity.managementCurrentItem()?.name == "Bir kez" }
        // Uses a longer wait because the completion only shows after the single 1000 ms item ends
        // and a later heartbeat carries it.
        waitUntil(rounds = 1200) { "playback=assignment 31 completed" in Center.log() }
        // Reported once: the completion is cleared after that heartbeat.
        waitUntil { DeviceStore(activity).loadPendingCompletion() == null }
    }

    @Test
    fun `a 401 registers anew, a 403 suspends or restricts, closed hours black out`() {
        val items = """"items": [{"id": 1, "name": "Kırmızı", "file": "red.png", "duration_ms": 5000}]"""
        Center.playlist("""{"branch_id": 1, "screen_id": 1, $items}""")
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val store = DeviceStore(activity)
        waitUntil { activity.managementCurrentItem() != null }
        val first = store.loadIdentity()
        // Overwrites the stored token in the "device" preferences with commit, so the next request
        // carries a token the center does not know; per the test name, that 401 leads to a new
        // registration.
        activity.getSharedPreferences("device", 0).edit().putString("device_token", "silinmis").commit()
        // Done once a non-blank token other than the injected one is stored.
        waitUntil { store.loadIdentity().let { it.token.isNotBlank() && it.token != "silinmis" } }
        val second = store.loadIdentity().deviceId
        // A fresh registration yields a new device id, which the screen must then show.
        assertTrue(second != first.deviceId)
        waitUntil { activity.screenText().contains("Cihaz numarası: $second") }

        // With branch_inactive set, the suspension text shows and nothing plays.
        Center.playlist("""{"branch_id": 1, "screen_id": 1, "branch_inactive": true, $items}""")
        waitUntil { activity.screenText().contains("Şube yayını durduruldu") }
        assertEquals(null, activity.managementCurrentItem())
        Center.playlist("""{"branch_id": 1, "screen_id": 1, "restricted": true, $items}""")
        // Clears the suspension flag stored by the previous step so the restricted state is what
        // the screen reflects.
        store.setBranchSuspended(false)
        waitUntil { activity.screenText().contains("Cihaz kısıtlandı") }

        // Open two to three hours from now, so it is closed now.
        val minute = (System.currentTimeMillis() / 60_000 % 1440).toInt()
        // Wraps past midnight: minute 1400 + 120 = 1520, and 1520 % 1440 = 80, giving "01:20".
        fun hhmm(m: Int) = "%02d:%02d".format(m % 1440 / 60, m % 60)
        val hours = """{"enabled": true, "opens_at": "${hhmm(minute + 120)}", "closes_at": "${hhmm(minute + 180)}", "timezone": "UTC"}"""
        Center.playlist("""{"branch_id": 1, "screen_id": 1, "tv_operating_hours": $hours, $items}""")
        // Closed hours need both the stored flag and an empty screen.
        waitUntil { store.isOutsideOperatingHours() && activity.screenText().isEmpty() }
        assertEquals(null, activity.managementCurrentItem())
    }
}
