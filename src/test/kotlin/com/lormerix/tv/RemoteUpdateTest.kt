package com.lormerix.tv

import android.app.admin.DevicePolicyManager
import android.content.ComponentName
import android.content.Intent
import android.content.IntentSender
import android.content.pm.PackageInfo
import android.content.pm.PackageInstaller
import android.content.pm.PackageManager
import android.content.pm.Signature
import java.io.File
import java.security.MessageDigest
import java.util.jar.JarFile
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowApplicationPackageManager
import org.robolectric.shadows.ShadowPackageInstaller

/** The v1 signers of an APK as Android lists them, read by the JDK's jar verifier. */
@Suppress("DEPRECATION")
internal fun signers(path: String): Array<Signature>? = JarFile(path, true).use { jar ->
    val entry = jar.getJarEntry("AndroidManifest.xml") ?: return null
    jar.getInputStream(entry).use { it.readBytes() }
    entry.codeSigners?.map { Signature(it.signerCertPath.certificates[0].encoded) }?.toTypedArray()
}

/**
 * Android's own parser reads the archive here too; only its signer step needs native code that the
 * JVM host lacks, so the signers come from the JDK's jar verifier.
 */
@Implements(className = "android.app.ApplicationPackageManager", isInAndroidSdk = false)
class SignedArchiveShadow : ShadowApplicationPackageManager() {
    @Suppress("DEPRECATION")
    @Implementation
    public override fun getPackageArchiveInfo(archiveFilePath: String, flags: Int): PackageInfo? =
        // Robolectric caches a parsed archive by its path; a fresh copy makes it read the current bytes.
        File.createTempFile("archive", ".apk").let { copy ->
            try {
                File(archiveFilePath).copyTo(copy, overwrite = true)
                super.getPackageArchiveInfo(copy.path, flags and PackageManager.GET_SIGNATURES.inv())?.apply {
                    if (flags and PackageManager.GET_SIGNATURES != 0) signatures = signers(archiveFilePath)
                }
            } finally {
                copy.delete()
            }
        }
}

/** Robolectric answers every commit at once with a status-less intent; here the test gives the verdict. */
@Implements(PackageInstaller.Session::class)
class HeldSessionShadow : ShadowPackageInstaller.ShadowSession() {
    @Implementation
    public override fun commit(statusReceiver: IntentSender) {
        committed = statusReceiver
    }

    companion object {
        @Volatile var committed: IntentSender? = null
    }
}

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [SignedArchiveShadow::class, HeldSessionShadow::class])
class RemoteUpdateTest {
    private val app get() = RuntimeEnvironment.getApplication() as SimitTvApplication
    private val updater get() = app.management.updater
    // update/app-23.apk (com.lormerix.tv) and update/other-package.apk (com.example.other): manifest-only
    // APKs made by aapt (versionCode 23, targetSdk 29), v1-signed with one throwaway key by apksigner.
    private fun resource(name: String) = javaClass.getResourceAsStream("/update/$name")!!.readBytes()
    private val updateApk = resource("app-23.apk")
    // acks.log outlives the run, so every command id carries this run's tag.
    private val run = java.lang.Long.toString(System.nanoTime(), 36)

    @Before
    fun tv() {
        Center.pointApp()
        Center.playlist("""{"branch_id": 1, "screen_id": 1, "items": []}""")
        Center.commands("[]")
        Center.media("j8-app.apk", updateApk)
        Center.media("j8-other.apk", resource("other-package.apk"))
        HeldSessionShadow.committed = null
        // What the TV knows: the running build is signed by the update's key, and the app is the
        // device owner, which allows a silent install.
        val installed = File(app.cacheDir, "installed.apk").apply { writeBytes(updateApk) }
        @Suppress("DEPRECATION")
        shadowOf(app.packageManager).getInternalMutablePackageInfo(app.packageName).signatures = signers(installed.path)
        shadowOf(app.getSystemService(DevicePolicyManager::class.java))
            .setDeviceOwner(ComponentName(app, SimitDeviceAdminReceiver::class.java))
    }

    private fun send(id: String, url: String, sha256: String = "{sha256:j8-app.apk}") = Center.commands(
        """[{"id": "$id", "type": "install_update", "payload": {"update_url": "$url", "sha256": "$sha256"}}]""",
    )

    /** One management round, as the poll loop runs it. */
    private fun poll() {
        val round = CoroutineScope(Dispatchers.Main).launch { runCatching { app.management.pollOnce() } }
        waitUntil { round.isCompleted }
    }

    private fun pollUntil(condition: () -> Boolean) = waitUntil(rounds = 150) { condition() || poll().let { false } }

    private fun lastAck(id: String): JSONObject? = Center.acks(id).lastOrNull()

    private fun installing(id: String) {
        send(id, "{https}/media/j8-app.apk")
        pollUntil { updater.phase == "installing" && HeldSessionShadow.committed != null }
    }

    @Test
    fun `a valid update is published, installed through a session and reported completed`() {
        installing("j8-ok-$run")
        val published = UpdatePackageStorage(app).current()!!
        val hash = MessageDigest.getInstance("SHA-256").digest(updateApk).joinToString("") { "%02x".format(it) }
        assertEquals(hash, published.sha256)
        assertTrue(published.location, published.isPublicDownload && published.location.startsWith("İndirilenler/VitrinTV/"))
        assertTrue(app.contentResolver.openInputStream(published.uri)!!.use { it.readBytes() }.contentEquals(updateApk))
        // Android's installer reports success to the result receiver.
        HeldSessionShadow.committed!!.sendIntent(
            app, 0, Intent().putExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_SUCCESS), null, null,
        )
        waitUntil { lastAck("j8-ok-$run")?.optString("status") == "completed" }
        assertEquals("APK başarıyla kuruldu.", lastAck("j8-ok-$run")!!.optString("message"))
    }

    @Test
    fun `refused updates each end in a failed result at the center`() {
        val cases = listOf(
            Triple("j8-http", "{http}/media/j8-app.apk", "HTTPS kullanmalıdır"),
            Triple("j8-hash", "{https}/media/j8-app.apk", "SHA-256 doğrulaması başarısız"),
            Triple("j8-404", "{https}/media/j8-missing.apk", "HTTP 404"),
            Triple("j8-other", "{https}/media/j8-other.apk", "başka bir uygulamaya ait"),
            Triple("j8-lower", "{https}/media/j8-app.apk", "mevcut sürümden yeni olmalıdır"),
        )
        for ((id, url, reason) in cases) {
            when (id) {
                "j8-hash" -> send("$id-$run", url, "0".repeat(64))
                "j8-other" -> send("$id-$run", url, "{sha256:j8-other.apk}")
                else -> send("$id-$run", url)
            }
            // The TV already runs a build newer than the offered one.
            if (id == "j8-lower") shadowOf(app.packageManager).getInternalMutablePackageInfo(app.packageName).longVersionCode = 24
            pollUntil { lastAck("$id-$run") != null }
            val ack = lastAck("$id-$run")!!
            assertEquals(id, "failed", ack.optString("status"))
            assertTrue(ack.optString("message"), ack.optString("message").contains(reason))
        }
        assertEquals(null, HeldSessionShadow.committed)
    }

    @Test
    fun `a process restart while installing offers a retry that reaches the center`() {
        installing("j8-restart-$run")
        // The result broadcast never came; the new process recovers from what was stored.
        AppUpdateInstaller(app, PlayerApiClient(app)).recoverAfterProcessStart()
        assertEquals("retry_available", updater.phase)
        pollUntil { lastAck("j8-restart-$run")?.optString("status") == "awaiting_user" }
        assertTrue(lastAck("j8-restart-$run")!!.optString("message").startsWith("Kurulum kesildi."))
    }

    @Test
    fun `the unsent result of a replaced command is sent before the new one`() {
        poll()
        val identity = DeviceStore(app).loadIdentity()
        fun command(id: String, url: String, sha256: String) = DeviceCommand(
            id, "install_update", JSONObject().put("update_url", url).put("sha256", sha256),
        )
        // Two commands in a row whose results could not be sent in between.
        updater.prepare(command("j8-old-$run", "${Center.https}/media/j8-app.apk", "0".repeat(64)), identity)
        updater.prepare(command("j8-new-$run", "${Center.https}/media/j8-missing.apk", ""), identity)
        poll()
        val order = File(Center.dir, "acks.log").readLines().map { JSONObject(it).optString("id") }
        assertTrue(order.toString(), order.indexOf("j8-old-$run") in 0 until order.indexOf("j8-new-$run"))
        assertEquals("failed", lastAck("j8-old-$run")!!.optString("status"))
        assertEquals("failed", lastAck("j8-new-$run")!!.optString("status"))
    }
}
