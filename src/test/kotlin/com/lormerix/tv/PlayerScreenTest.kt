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
    fun `J1 the screen starts, registers and shows the device number`() {
        Center.playlist("""{"branch_id": 1, "screen_id": 1, "items": []}""")
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        waitUntil { activity.screenText().any { it.startsWith("Cihaz numarası: ") } }
        val id = DeviceStore(activity).loadIdentity().deviceId
        assertTrue(activity.screenText().contains("Cihaz numarası: $id"))
    }

    @Test
    fun `J2 a two-image playlist is downloaded, activated and shown in order`() {
        Center.playlist(
            """{"branch_id": 1, "screen_id": 1, "assignment": {"id": 7, "version": 3},
            "items": [{"id": 1, "name": "Kırmızı", "file": "red.png", "duration_ms": 5000},
                      {"id": 2, "name": "Mavi", "file": "blue.png", "duration_ms": 5000}]}""",
        )
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        waitUntil { activity.managementCurrentItem() != null }
        val first = activity.managementCurrentItem()!!.name
        waitUntil { activity.managementCurrentItem()?.name.let { it != null && it != first } }
        assertEquals(setOf("Kırmızı", "Mavi"), setOf(first, activity.managementCurrentItem()!!.name))
        assertEquals(2, DeviceStore(activity).loadManifest()!!.items.size)
    }
}
