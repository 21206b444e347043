package com.lormerix.tv

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.ActivityInfo
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getAllSemanticsNodes
import androidx.compose.ui.semantics.getOrNull
import org.robolectric.RuntimeEnvironment
import java.io.File
import java.time.Duration
import org.json.JSONObject
import org.robolectric.Shadows.shadowOf

/**
 * Runs the center stand-in (stubs/center) in this JVM, in center.dir (target/center-test), for the tests and
 * the start command; the app is pointed at it by its api_base_url setting.
 */
object Center {
    val dir: File = File(System.getProperty("center.dir", "target/center-test")).absoluteFile

    val api: String by lazy {
        File(dir, "media").mkdirs()
        CenterStub.main(arrayOf(dir.path, "0", "0"))
        "${CenterStub.httpBase}/api/v1"
    }
    val https: String get() = api.let { CenterStub.httpsBase }

    fun playlist(json: String) = File(dir, "playlist.json").writeText(json)
    fun commands(json: String) = File(dir, "commands.json").writeText(json)
    fun media(name: String, bytes: ByteArray) = File(dir, "media/$name").writeBytes(bytes)
    fun log(): String = File(dir, "center.log").takeIf { it.exists() }?.readText().orEmpty()

    /** The acknowledgements the center received for one command id, oldest first. */
    fun acks(id: String): List<JSONObject> = File(dir, "acks.log").takeIf { it.exists() }?.readLines().orEmpty()
        .map(::JSONObject).filter { it.optString("id") == id }

    /** Points the app at the stand-in, as a person would with the api_base_url setting. */
    fun pointApp(context: Context = RuntimeEnvironment.getApplication()) {
        context.getSharedPreferences("device", Context.MODE_PRIVATE).edit().putString("api_base_url", api).commit()
    }
}

/** A solid-colour PNG, as the example playlist's media. */
fun png(color: Int): ByteArray {
    val bitmap = android.graphics.Bitmap.createBitmap(16, 9, android.graphics.Bitmap.Config.ARGB_8888)
    bitmap.eraseColor(color)
    return java.io.ByteArrayOutputStream().also { bitmap.compress(android.graphics.Bitmap.CompressFormat.PNG, 100, it) }.toByteArray()
}

/**
 * Runs the main looper, advancing the app's clock by [stepMs] a round, until [condition] holds;
 * real threads (network, IO) get a little real time each round.
 */
fun waitUntil(rounds: Int = 600, stepMs: Long = 100, condition: () -> Boolean) {
    repeat(rounds) {
        if (condition()) return
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(stepMs))
        Thread.sleep(15)
    }
    check(condition()) { "Condition not reached" }
}

/** Another app's activity that answers [filter] (with the DEFAULT category), as a TV has installed. */
fun addActivity(component: ComponentName, filter: IntentFilter): ActivityInfo {
    val pm = shadowOf(RuntimeEnvironment.getApplication().packageManager)
    return pm.addActivityIfNotPresent(component).apply { exported = true; enabled = true; applicationInfo.enabled = true }
        .also { pm.addIntentFilterForActivity(component, filter.apply { addCategory(Intent.CATEGORY_DEFAULT) }) }
}

/** The first view of [type] in this view's tree. */
fun View.find(type: Class<*>): View? = if (type.isInstance(this)) this
    else (this as? ViewGroup)?.let { group -> (0 until group.childCount).firstNotNullOfOrNull { group.getChildAt(it).find(type) } }

/** The texts that the screen's Compose content shows. */
fun MainActivity.screenText(): List<String> {
    val content = findViewById<ViewGroup>(android.R.id.content)!!.getChildAt(0) as ViewGroup
    val root = content.getChildAt(0) as ViewRootForTest
    return root.semanticsOwner.getAllSemanticsNodes(mergingEnabled = false)
        .flatMap { node -> node.config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } }
}
