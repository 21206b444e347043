package com.lormerix.tv

import android.app.AlertDialog
import android.app.Application
import android.app.NotificationManager
import android.content.Intent
import android.content.pm.PackageInstaller
import android.os.Looper
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import java.io.File
import java.time.Duration
import java.util.concurrent.LinkedBlockingQueue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowSettings
import org.robolectric.shadows.ShadowToast

/**
 * The start command (README, start.sh): the host's part only. Robolectric has created
 * SimitTvApplication from the manifest; this points the app at the center stand-in by its
 * api_base_url setting, sends BOOT_COMPLETED, starts ManagementService and MainActivity as Android
 * would, runs the main looper at real pace for harness.seconds, prints what the screen shows, and
 * sends the remote's keys typed as words to the window in front (ok, up, down, left, right, back;
 * "home" sends the player to the background, "quit" ends).
 */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [SignedArchiveShadow::class, HeldSessionShadow::class])
class StartHarness {
    private val app: Application = RuntimeEnvironment.getApplication()
    private var player: ActivityController<MainActivity>? = null
    private val shown = mutableMapOf<String, String>()

    @Test
    fun run() {
        Center.pointApp()
        // The TV's owner allows this app to show over other apps, so it may bring the player back.
        ShadowSettings.setCanDrawOverlays(true)
        // What the TV knows of itself: its build is signed by the key that signed media/app.apk.
        File(Center.dir, "media/app.apk").takeIf { it.isFile }?.let {
            @Suppress("DEPRECATION")
            shadowOf(app.packageManager).getInternalMutablePackageInfo(app.packageName).signatures = signers(it.path)
        }
        val keys = LinkedBlockingQueue<String>()
        Thread { generateSequence(::readLine).forEach { keys.put(it.trim().lowercase()) } }.apply { isDaemon = true }.start()
        app.sendBroadcast(Intent(Intent.ACTION_BOOT_COMPLETED).setPackage(app.packageName))
        val end = System.nanoTime() + Duration.ofSeconds(System.getProperty("harness.seconds", "300").toLong()).toNanos()
        while (System.nanoTime() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
            startWhatAndroidWould()
            when (val key = keys.poll()) {
                null -> Unit
                "quit" -> break
                "home" -> player?.windowFocusChanged(false)?.pause()?.stop().also { println("[tv] Yayın ekranı arka plana alındı.") }
                else -> KEYS[key]?.let(::press) ?: println("[tv] Bilinmeyen tuş: $key (ok, up, down, left, right, back, home, quit)")
            }
            report()
            Thread.sleep(100)
        }
        player?.pause()?.stop()?.destroy()
    }

    /** Services, activities and install sessions that the app handed to Android. */
    private fun startWhatAndroidWould() {
        HeldSessionShadow.committed?.let { installer ->
            HeldSessionShadow.committed = null
            println("[android] Kurulum oturumu tamamlandı (başarılı).")
            installer.sendIntent(app, 0, Intent().putExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_SUCCESS), null, null)
        }
        shadowOf(app).nextStartedService?.let { intent ->
            if (intent.component?.className == ManagementService::class.java.name) {
                Robolectric.buildService(ManagementService::class.java, intent).create().startCommand(0, 1)
            }
        }
        val intent = shadowOf(app).nextStartedActivity ?: player?.get()?.let { shadowOf(it).nextStartedActivity }
        when {
            intent == null -> Unit
            intent.component?.className != MainActivity::class.java.name -> println("[android] Açılması istendi: $intent")
            player == null || player!!.get().isDestroyed -> player = open(intent)
            player!!.get().isLaunchForegroundVerified() -> player!!.newIntent(intent)
            else -> player!!.restart().newIntent(intent).resume().windowFocusChanged(true)
        }
        if (player == null) player = open(app.packageManager.getLaunchIntentForPackage(app.packageName)!!)
    }

    private fun open(intent: Intent) = Robolectric.buildActivity(MainActivity::class.java, intent).setup().windowFocusChanged(true).also {
        println("[tv] Yayın ekranı açıldı.")
    }

    private fun press(code: Int) {
        val dialog = ShadowDialog.getLatestDialog()?.takeIf { it.isShowing }
        for (action in listOf(KeyEvent.ACTION_DOWN, KeyEvent.ACTION_UP)) {
            val event = KeyEvent(action, code)
            if (dialog != null) dialog.dispatchKeyEvent(event) else player?.get()?.dispatchKeyEvent(event)
        }
    }

    /** Prints each of the screen, the menu, the notification and the latest toast when it changes. */
    private fun report() {
        val activity = player?.get() ?: return
        val item = activity.managementCurrentItem()
        show("ekran", if (!activity.isLaunchForegroundVerified()) "(arka planda)"
            else item?.let { "Oynatılıyor: ${it.name} (${it.mime})" } ?: activity.screenText().joinToString(" | "))
        val dialog = ShadowDialog.getLatestDialog()?.takeIf { it.isShowing } as? AlertDialog
        show("pencere", dialog?.let { d ->
            val list = d.listView
            val texts = mutableListOf<String>()
            fun collect(view: View) {
                if (view === list || !view.isShown) return
                if (view is TextView && view.text.isNotBlank()) texts += view.text.toString()
                if (view is ViewGroup) for (i in 0 until view.childCount) collect(view.getChildAt(i))
            }
            collect(d.window!!.decorView)
            texts + (0 until (list?.adapter?.count ?: 0)).map {
                (if (it == list.selectedItemPosition) "> " else "  ") + list.adapter.getItem(it)
            }
        }?.joinToString("\n").orEmpty())
        val manager = app.getSystemService(NotificationManager::class.java)
        show("bildirim", shadowOf(manager).allNotifications.joinToString { it.extras.getString("android.text").orEmpty() })
        show("toast", ShadowToast.getTextOfLatestToast().orEmpty())
    }

    private fun show(what: String, text: String) {
        if (shown[what] == text) return
        shown[what] = text
        if (text.isNotBlank()) println("[$what] $text")
    }

    private companion object {
        val KEYS = mapOf(
            "ok" to KeyEvent.KEYCODE_DPAD_CENTER, "up" to KeyEvent.KEYCODE_DPAD_UP,
            "down" to KeyEvent.KEYCODE_DPAD_DOWN, "left" to KeyEvent.KEYCODE_DPAD_LEFT,
            "right" to KeyEvent.KEYCODE_DPAD_RIGHT, "back" to KeyEvent.KEYCODE_BACK,
        )
    }
}
