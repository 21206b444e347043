package com.lormerix.tv

import android.app.Activity
import android.app.AlertDialog
import android.app.Application
import android.app.NotificationManager
import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInstaller
import android.graphics.Bitmap
import android.graphics.Canvas
import android.net.Uri
import android.os.Looper
import android.provider.Settings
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
import org.robolectric.shadows.ShadowActivity
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowSettings
import org.robolectric.shadows.ShadowToast

/**
 * The start command (README, start.sh): the host's part only. Robolectric has created
 * SimitTvApplication from the manifest; this points the app at the center stand-in by its
 * api_base_url setting, sends BOOT_COMPLETED, starts ManagementService and MainActivity as Android
 * would, runs the main looper at real pace for harness.seconds, prints what the screen shows, and
 * sends the remote's keys typed as words to the window in front (ok, up, down, left, right, back;
 * "home" opens the default HOME, "open" opens the app from the TV's launcher, "quit" ends). It
 * also plays the TV's own launcher and Android's screens that the app opens for a result, answered
 * by words (allow, pick FILE, choose, back).
 */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [
    SignedArchiveShadow::class, HeldSessionShadow::class,
    DisplayCodecShadow::class, DisplayTextureShadow::class, TrackHeaderRetrieverShadow::class,
])
class StartHarness {
    private val app: Application = RuntimeEnvironment.getApplication()
    private var player: ActivityController<MainActivity>? = null
    private val shown = mutableMapOf<String, String>()
    /** Android's screen in front of the player, opened by the app for a result. */
    private var screen: ShadowActivity.IntentForResult? = null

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
        // The TV's own launcher and its HOME selection screen; with two HOME activities and no
        // default, Android resolves HOME to its chooser.
        addActivity(LAUNCHER, IntentFilter(Intent.ACTION_MAIN).apply { addCategory(Intent.CATEGORY_HOME) })
            .applicationInfo.apply { flags = flags or ApplicationInfo.FLAG_SYSTEM }
        addActivity(HOME_SETTINGS, IntentFilter(Settings.ACTION_HOME_SETTINGS))
        shadowOf(app.packageManager).setShouldShowActivityChooser(true)
        // The TV's video decoder; its display and media reader are this class's shadows (TvVideoShadows.kt).
        addVideoDecoder()
        val keys = LinkedBlockingQueue<String>()
        Thread { generateSequence(::readLine).forEach { keys.put(it.trim()) } }.apply { isDaemon = true }.start()
        app.sendBroadcast(Intent(Intent.ACTION_BOOT_COMPLETED).setPackage(app.packageName))
        val end = System.nanoTime() + Duration.ofSeconds(System.getProperty("harness.seconds", "300").toLong()).toNanos()
        while (System.nanoTime() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
            startWhatAndroidWould()
            val line = keys.poll()
            val key = line?.substringBefore(' ')?.lowercase()
            when {
                key == null -> Unit
                key == "quit" -> break
                key == "home" -> openHome()
                key == "open" -> bringPlayer(app.packageManager.getLaunchIntentForPackage(app.packageName)!!)
                screen != null -> answer(key, line!!.substringAfter(' ', "").trim())
                else -> KEYS[key]?.let(::press) ?: println("[tv] Bilinmeyen tuş: $key (ok, up, down, left, right, back, home, open, quit)")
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
        val intent = shadowOf(app).nextStartedActivity
        // The same start in Robolectric's list that keeps request codes; the ones before it are done.
        val forResult = player?.get()?.let { activity ->
            generateSequence { shadowOf(activity).nextStartedActivityForResult }.firstOrNull { it.intent === intent }
        }
        when {
            intent == null -> Unit
            intent.component?.className == MainActivity::class.java.name -> bringPlayer(intent)
            forResult != null && forResult.requestCode >= 0 -> {
                screen = forResult
                toBackground()
                println("[android] Açıldı: ${intent.action} (${WORDS[intent.action] ?: "back"})")
            }
            intent.hasCategory(Intent.CATEGORY_HOME) -> toBackground().also { println("[tv] TV ana ekranı açıldı: ${intent.component?.flattenToShortString()}") }
            else -> println("[android] Açılması istendi: $intent")
        }
        if (player == null) player = open(app.packageManager.getLaunchIntentForPackage(app.packageName)!!)
    }

    /** A start of the player; like a singleTask activity, it closes a screen opened above it. */
    private fun bringPlayer(intent: Intent) {
        if (screen != null) answer("back", "")
        when {
            player == null || player!!.get().isDestroyed -> player = open(intent)
            player!!.get().isLaunchForegroundVerified() -> player!!.newIntent(intent)
            else -> player!!.restart().newIntent(intent).resume().windowFocusChanged(true)
        }
    }

    private fun toBackground() {
        player?.takeIf { it.get().isLaunchForegroundVerified() }?.windowFocusChanged(false)?.pause()?.stop()
    }

    /** The HOME key: the default HOME opens, the player if it was chosen, else the TV's launcher. */
    private fun openHome() {
        val home = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME)
        if (app.packageManager.resolveActivity(home, 0)?.activityInfo?.packageName == app.packageName) {
            bringPlayer(home.setClass(app, MainActivity::class.java))
        } else if (screen == null) {
            toBackground()
            println("[tv] TV ana ekranı açıldı.")
        }
    }

    /** A word typed on Android's screen; all but a wrong word return to the player with its result. */
    private fun answer(key: String, argument: String) {
        val asked = screen!!
        val action = asked.intent.action
        var data: Intent? = null
        when {
            key == "back" -> Unit
            key == "allow" && action == Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES ->
                shadowOf(app.packageManager).setCanRequestPackageInstalls(true)
            key == "pick" && action == Intent.ACTION_OPEN_DOCUMENT -> {
                val file = File(argument).let { if (it.isAbsolute) it else File(Center.dir, argument) }
                if (!file.isFile) return println("[android] Dosya bulunamadı: $file")
                val uri = Uri.parse("content://com.android.externalstorage.documents/document/${Uri.encode(file.path)}")
                shadowOf(app.contentResolver).registerInputStreamSupplier(uri) { file.inputStream() }
                data = Intent().setData(uri)
            }
            key == "choose" && action == Settings.ACTION_HOME_SETTINGS -> {
                val alias = ComponentName(app, "${app.packageName}.PlayerHomeAlias")
                @Suppress("DEPRECATION")
                app.packageManager.addPreferredActivity(
                    IntentFilter(Intent.ACTION_MAIN).apply { addCategory(Intent.CATEGORY_HOME); addCategory(Intent.CATEGORY_DEFAULT) },
                    IntentFilter.MATCH_CATEGORY_EMPTY, arrayOf(LAUNCHER, alias), alias,
                )
            }
            else -> return println("[android] $action açık: ${WORDS[action] ?: "back"}")
        }
        screen = null
        player!!.restart()
        shadowOf(player!!.get()).receiveResult(asked.intent, if (key == "back") Activity.RESULT_CANCELED else Activity.RESULT_OK, data)
        player!!.resume().windowFocusChanged(true)
        println("[android] Kapandı: $action ($key)")
    }

    private fun open(intent: Intent) = Robolectric.buildActivity(MainActivity::class.java, intent).setup().windowFocusChanged(true).also {
        println("[tv] Yayın ekranı açıldı.")
    }

    private fun press(code: Int) {
        val dialog = ShadowDialog.getLatestDialog()?.takeIf { it.isShowing }
        val handled = listOf(KeyEvent.ACTION_DOWN, KeyEvent.ACTION_UP).map { action ->
            val event = KeyEvent(action, code)
            if (dialog != null) dialog.dispatchKeyEvent(event) else player?.get()?.dispatchKeyEvent(event) == true
        }
        // An arrow that no view took moves the focus, as Android's window does (e.g. to a dialog's buttons).
        val direction = FOCUS[code] ?: return
        if (handled.any { it }) return
        val root = (dialog?.window ?: player?.get()?.window)?.decorView ?: return
        root.findFocus()?.focusSearch(direction)?.requestFocus(direction) ?: root.requestFocusFromTouch()
    }

    /** Prints each of the screen, the menu, the notification and the latest toast when it changes. */
    private fun report() {
        val activity = player?.get() ?: return
        val item = activity.managementCurrentItem()
        // The display draws a frame, which runs Compose's pending layout; Robolectric draws none.
        activity.window.decorView.run { draw(Canvas(Bitmap.createBitmap(maxOf(width, 1), maxOf(height, 1), Bitmap.Config.ARGB_8888))) }
        val turned = (activity.window.decorView.find(SeamlessPlaybackView::class.java) as? ViewGroup)?.getChildAt(0)?.rotation?.toInt() ?: 0
        show("ekran", if (!activity.isLaunchForegroundVerified()) "(arka planda)"
            else item?.let { "Oynatılıyor: ${it.name} (${it.mime})" + if (turned != 0) ", ${turned}° döndürülmüş" else "" }
                ?: activity.screenText().joinToString(" | ").ifEmpty { "(siyah ekran)" })
        val dialog = ShadowDialog.getLatestDialog()?.takeIf { it.isShowing } as? AlertDialog
        show("pencere", dialog?.let { d ->
            val list = d.listView
            val texts = mutableListOf<String>()
            fun collect(view: View) {
                if (view === list || !view.isShown) return
                if (view is TextView && view.text.isNotBlank()) texts += (if (view.isFocused) "> " else "") + view.text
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
        val FOCUS = mapOf(
            KeyEvent.KEYCODE_DPAD_UP to View.FOCUS_UP, KeyEvent.KEYCODE_DPAD_DOWN to View.FOCUS_DOWN,
            KeyEvent.KEYCODE_DPAD_LEFT to View.FOCUS_LEFT, KeyEvent.KEYCODE_DPAD_RIGHT to View.FOCUS_RIGHT,
        )
        val LAUNCHER = ComponentName("com.android.tv.launcher", "com.android.tv.launcher.Launcher")
        val HOME_SETTINGS = ComponentName("com.android.tv.settings", "com.android.tv.settings.HomeSettings")
        /** The words that each of Android's screens takes. */
        val WORDS = mapOf(
            Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES to "allow, back",
            Intent.ACTION_OPEN_DOCUMENT to "pick FILE, back",
            Settings.ACTION_HOME_SETTINGS to "choose, back",
        )
    }
}
