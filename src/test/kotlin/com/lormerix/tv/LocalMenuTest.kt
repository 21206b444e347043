/*
 * Drives MainActivity's local menu, opened by three OK presses, and checks each entry's effect
 * through toasts, started intents, dialogs and stored settings. The choose helper presses OK three
 * times, clicks the item whose text equals the entry, and idles the main looper. The tests cover
 * opening timing and the device info, the update entries, the install permission flow, HOME
 * selection and its undo, rotation, and cache clearing. Work that finishes off the main thread is
 * awaited with waitUntil on the latest toast. Otherwise the result is checked right after idling.
 */
package com.lormerix.tv

import android.app.Activity
import android.app.AlertDialog
import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Looper
import android.provider.Settings
import android.view.KeyEvent
import android.view.ViewGroup
import android.widget.TextView
import java.util.concurrent.locks.ReentrantLock
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowToast
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class LocalMenuTest {
    /**
     * A getter, so each access returns the application of the current test.
     */
    private val app get() = RuntimeEnvironment.getApplication() as SimitTvApplication

    /**
     * setup drives the activity through create, start and resume until it is visible, then returns
     * the instance.
     */
    private fun start(): MainActivity = Robolectric.buildActivity(MainActivity::class.java).setup().get()

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /**
     * A full press is a key down followed by a key up; each ok call counts as one press toward the
     * three.
     */
    private fun MainActivity.ok() {
        dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_CENTER))
        dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DPAD_CENTER))
    }

    /** Opens the menu with three OK presses and clicks [entry]. */
    private fun MainActivity.choose(entry: String) {
        // Matches the entry by its exact label, so a renamed menu label has to change here as
        // well.
        repeat(3) { ok() }
        val menu = shadowOf(ShadowAlertDialog.getLatestAlertDialog())
        menu.clickOnItem(menu.items.indexOfFirst { it.toString() == entry })
        idle()
    }

    /**
     * Returns null while no toast has been shown in this test.
     */
    private fun toast(): String? = ShadowToast.getTextOfLatestToast()

    @Test
    fun `three OK presses within 1,5 s open the menu with the device's info`() {
        Center.pointApp()
        Center.commands("[]")
        Center.playlist("""{"branch_id": 1, "screen_id": 1, "items": []}""")
        val activity = start()
        // Waits until the app has stored a device id, since the menu info shows it.
        waitUntil { DeviceStore(activity).loadIdentity().deviceId != null }
        activity.ok()
        activity.ok()
        // The 1.6 s pause exceeds the 1.5 s window, so the third press starts a new count and no
        // dialog opens.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1_600))
        activity.ok()
        assertNull(ShadowAlertDialog.getLatestAlertDialog())
        // With the press above, these make three inside the window, which opens the menu.
        activity.ok()
        activity.ok()
        val menu = ShadowAlertDialog.getLatestAlertDialog()
        assertTrue(menu.isShowing)
        // The flag is true only while the menu shows; dismissing the menu clears it, as asserted
        // below.
        assertTrue(SimitTvApplication.localManagementUi)
        // The device info is the dialog's custom title, one fact per line.
        val info = (shadowOf(menu).customTitleView as TextView).text.toString().lines()
        val id = DeviceStore(activity).loadIdentity().deviceId
        assertTrue(info.toString(), "Cihaz numarası: $id" in info)
        assertTrue(info.toString(), "Çalışma saatleri: 24 saat yayın (saat kuralı kapalı)" in info)
        assertTrue(info.toString(), "Güncelleme: yok" in info)
        assertTrue(info.toString(), "HOME: Bulunamadı" in info)
        assertEquals(11, shadowOf(menu).items.size)
        menu.dismiss()
        idle()
        assertFalse(SimitTvApplication.localManagementUi)
    }

    @Test
    fun `update entries - nothing prepared, the picker reaches prepareLocal, one action at a time, no permission screen`() {
        val activity = start()
        activity.choose("Bekleyen güncellemeyi aç")
        // Answered at once, while the next entry reports asynchronously and needs waitUntil.
        assertEquals("Bekleyen güncelleme yok.", toast())
        activity.choose("APK'yı İndirilenler'e kaydet")
        waitUntil { toast() == "Hazır güncelleme yok; merkezden gönderin veya APK seçin." }

        activity.choose("Yerel APK seç")
        // The picker is started for a result, asking for documents of the APK type.
        val picker = shadowOf(activity).nextStartedActivityForResult
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, picker.intent.action)
        assertEquals("application/vnd.android.package-archive", picker.intent.type)
        // While the picker is open, no other update action starts and the recovery leaves it be.
        activity.choose("Hazır güncellemeyi iptal et")
        assertEquals("Güncelleme işlemi sürüyor; bitince tekrar deneyin.", toast())
        // Recovery reports it is waiting for the user while the picker is open.
        assertTrue(app.management.recoveryConditions().waitingForUser)

        val uri = Uri.parse("content://com.example.files/document/update.apk")
        // The resolver returns these bytes for the picked URI, which are not a valid APK.
        shadowOf(app.contentResolver).registerInputStream(uri, "not an apk".byteInputStream())
        shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_OK, Intent().setData(uri))
        waitUntil { toast() == "Geçerli APK okunamadı." }
        // A failed read releases the in-flight flag and the wait, so other update actions can
        // start again.
        assertFalse(activity.updateWorkInFlight)
        assertFalse(app.management.recoveryConditions().waitingForUser)
        activity.choose("Hazır güncellemeyi iptal et")
        waitUntil { toast() == "Bekleyen güncelleme yok." }
        // A TV without the install permission screen: the menu says so instead of crashing.
        shadowOf(app).checkActivities(true)
        activity.choose("Uygulama kurma iznini ver")
        assertTrue(toast()!!.startsWith("Uygulama kurma izni ekranı açılamadı"))
    }

    @Test
    fun `an update waiting for the install permission is offered, opens the permission screen and reconciles on return`() {
        // A prepared local update (version 23 > this build's 22) that still needs the permission.
        val identity = DeviceStore(app).loadIdentity()
        // Seeds the remote_update record directly, taking its scope fields from the current
        // identity.
        app.getSharedPreferences("remote_update", 0).edit().putString("command_id", "local-1")
            .putBoolean("local_update", true).putLong("target_version", 23).putString("phase", "permission_required")
            .putString("last_message", "APK hazır; uygulama kurma iznini TV'den verin.")
            .putString("scope_api", identity.apiBaseUrl).putInt("scope_device", 0).putString("scope_token", "")
            .putString("scope_registration", identity.registrationToken).commit()
        val activity = start()
        // Starting the activity offers the pending update at once in a dialog.
        val offer = ShadowAlertDialog.getLatestAlertDialog()
        assertEquals("Güncelleme bekliyor", shadowOf(offer).title)
        offer.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        idle()
        // The positive button opens the per-app unknown sources screen for this package, for a
        // result.
        val settings = shadowOf(activity).nextStartedActivityForResult.intent
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, settings.action)
        assertEquals("package:${app.packageName}", settings.dataString)
        // The person grants it and comes back: the update is ready and offered again.
        shadowOf(app.packageManager).setCanRequestPackageInstalls(true)
        // The result triggers reconciliation: with the permission granted, the phase moves to
        // ready.
        shadowOf(activity).receiveResult(settings, Activity.RESULT_OK, null)
        waitUntil { shadowOf(ShadowAlertDialog.getLatestAlertDialog()).message == "Kurulum izni verildi. Hazır APK ile devam edebilirsiniz." }
        assertEquals("ready", activity.updateInstaller.phase)
    }

    @Test
    fun `HOME selection needs a TV home and a selector, is finished on return and undone`() {
        val activity = start()
        activity.choose("HOME seçimini iste")
        // Without another HOME activity to return to, the request is refused.
        assertEquals("Geri dönülebilecek TV ana ekranı bulunamadı. HOME adaylığı açılmadı.", toast())

        val tvHome = ComponentName("com.vendor.launcher", "com.vendor.launcher.Home")
        // Adds a vendor launcher answering MAIN with HOME, so a fallback home exists.
        addActivity(tvHome, IntentFilter(Intent.ACTION_MAIN).apply { addCategory(Intent.CATEGORY_HOME) })
        activity.choose("HOME seçimini iste")
        // A fallback home exists, but nothing answers ACTION_HOME_SETTINGS, so no selector opens.
        assertTrue(toast()!!.startsWith("Bu TV Android HOME seçim ekranını sunmuyor."))

        addActivity(ComponentName("com.android.tv.settings", "com.android.tv.settings.HomeSettings"), IntentFilter(Settings.ACTION_HOME_SETTINGS))
        activity.choose("HOME seçimini iste")
        assertTrue(toast()!!.startsWith("Android HOME seçim ekranı açıldı."))
        val alias = ComponentName(app, "${app.packageName}.PlayerHomeAlias")
        // Requesting selection enables the HOME alias before the selector opens.
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_ENABLED, app.packageManager.getComponentEnabledSetting(alias))
        val selector = shadowOf(activity).nextStartedActivityForResult.intent
        assertEquals(Settings.ACTION_HOME_SETTINGS, selector.action)
        // Robolectric's resolver takes the first HOME match, this app's alias: on return it is the default.
        shadowOf(activity).receiveResult(selector, Activity.RESULT_OK, null)
        assertEquals("Simit Teknesi TV varsayılan HOME seçildi. Geri almak için üç kez OK menüsünü kullanın.", toast())
        // On return the pending selection is cleared.
        assertFalse(DedicatedDeviceManager(app).homeSelectionPending())

        activity.choose("HOME seçimini geri al")
        assertEquals("Simit Teknesi HOME adaylığı kapatıldı. Alternatif TV ana ekranı açıldı.", toast())
        // Undoing the selection opens the vendor launcher and disables the alias again.
        assertEquals(tvHome, shadowOf(activity).nextStartedActivity.component)
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DISABLED, app.packageManager.getComponentEnabledSetting(alias))
    }

    @Test
    fun `rotation follows at once and is stored, cache clearing removes unused files unless a download holds the cache`() {
        val activity = start()
        activity.choose("Ekranı saat yönünde döndür")
        // One clockwise step from 0 gives 90° and is stored as the local rotation.
        assertEquals("Ekran dönüşü: 90°", toast())
        assertEquals(90, DisplaySettings(app).load().localRotationDegrees)
        // Gives the view 100 ms of fake time to apply the new rotation.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
        val picture = activity.window.decorView.find(SeamlessPlaybackView::class.java) as ViewGroup
        assertEquals(90f, picture.getChildAt(0).rotation)
        activity.choose("Panel yönünü izle")
        assertEquals("Ekran dönüşü: 0°", toast())
        // Following the panel clears the stored rotation, so it reads back as null.
        assertNull(DisplaySettings(app).load().localRotationDegrees)

        val cacheDir = DeviceStore(app).cacheDirectory
        // Writes two files that no manifest item uses, one of them a partial download.
        val files = listOf("old.png", "old.mp4.part").map { cacheDir.resolve(it).apply { writeText("x") } }
        // A running download holds the cache lock (taken here on this thread, the IO clear runs on another).
        val lock = MediaCacheRepository::class.java.getDeclaredField("operationLock")
            .apply { isAccessible = true }.get(null) as ReentrantLock
        // Held on this thread, the lock blocks the clear running on the IO thread, which reports
        // instead of waiting.
        lock.lock()
        try {
            activity.choose("Kullanılmayan cache dosyalarını sil")
            waitUntil { toast() == "İçerik indiriliyor; cache temizliğini indirme bitince tekrar deneyin." }
            assertTrue(files.all { it.exists() })
        } finally {
            // Released in finally, so a failed assertion still leaves the lock free.
            lock.unlock()
        }
        activity.choose("Kullanılmayan cache dosyalarını sil")
        // With the lock free, both unused files are deleted and counted.
        waitUntil { toast() == "2 kullanılmayan cache dosyası silindi." }
        assertTrue(files.none { it.exists() })
    }
}
