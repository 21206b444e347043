/*
 * Checks two playback rules under Robolectric. The download test serves a PNG through Center and
 * reads its current ETag with a HEAD request. It then seeds a ten-byte .part file plus a .resume
 * sidecar holding the source and validator, and expects PlayerApiClient.download to end with the
 * full bytes, using Center.log to see which headers were sent. The hours test feeds
 * OperatingHoursRule.isClosed one fixed instant.
 */
package com.lormerix.tv

import android.graphics.Color
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class PlaybackRulesTest {
    @Test
    fun `a partial download resumes from its checkpoint and starts over when the file changed`() {
        val bytes = png(Color.GREEN)
        Center.media("resume.png", bytes)
        // Keeps the part of the API base before "/api/v1" and adds the media path, so the file is
        // fetched from the same host as the API.
        val url = "${Center.api.substringBefore("/api/v1")}/media/resume.png"
        val etag = (URL(url).openConnection() as HttpURLConnection).run { requestMethod = "HEAD"; getHeaderField("ETag") }
        val part = File(RuntimeEnvironment.getApplication().cacheDir, "resume.png.part")
        fun download(validator: String) {
            // Each call restores the same ten-byte checkpoint, so both runs start from byte 10.
            part.writeBytes(bytes.copyOf(10))
            // Quotes inside the validator are escaped with a backslash before being written to the
            // sidecar.
            File("${part.path}.resume").writeText("source=$url\nvalidator=${validator.replace("\"", "\\\"")}\n")
            PlayerApiClient(RuntimeEnvironment.getApplication()).download("$url?v=1", part, resumable = true)
            assertArrayEquals(bytes, part.readBytes())
        }
        download(etag)
        // A matching validator makes the client ask for bytes from 10 on, with If-Range set to
        // that ETag.
        assertTrue("range=bytes=10- if-range=$etag" in Center.log())
        download("\"eski\"")
        // A stale validator still sends the range, but the answer is a 200 with the whole body, so
        // the full-bytes check inside download proves the file was rebuilt from zero.
        assertTrue(Center.log().lines().any { "resume.png -> 200 range=bytes=10- if-range=\"eski\"" in it })
        assertFalse(File("${part.path}.resume").exists())
    }

    @Test
    fun `operating hours close outside the window, across midnight, and never for bad input`() {
        // 23 h 30 min past midnight UTC on the epoch day: 23 × 3,600,000 + 30 × 60,000 =
        // 84,600,000 ms.
        val at2330 = 23L * 3_600_000 + 30 * 60_000
        // 22:00 to 02:00 wraps past midnight, so 23:30 lies inside the window and is open.
        assertFalse(OperatingHoursRule.isClosed(true, "22:00", "02:00", "UTC", at2330))
        assertTrue(OperatingHoursRule.isClosed(true, "08:00", "22:00", "UTC", at2330))
        // Equal open and close times, an unknown zone and disabled hours all give "not closed".
        assertFalse(OperatingHoursRule.isClosed(true, "08:00", "08:00", "UTC", at2330))
        assertFalse(OperatingHoursRule.isClosed(true, "08:00", "22:00", "Mars/Olympus", at2330))
        assertFalse(OperatingHoursRule.isClosed(false, "08:00", "22:00", "UTC", at2330))
    }
}
