package com.lormerix.tv

import android.Manifest
import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.media.MediaScannerConnection
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.provider.BaseColumns
import android.provider.MediaStore
import android.util.Log
import androidx.core.content.FileProvider
import java.io.File
import java.io.FileNotFoundException
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStream
import java.security.DigestInputStream
import java.security.MessageDigest

/** Publishes the verified update APK to Downloads/VitrinTV (or keeps the private copy) and remembers it as current. */
class UpdatePackageStorage(private val context: Context) {
    private val preferences = context.getSharedPreferences("update_package", Context.MODE_PRIVATE)

    fun current(): SharedUpdatePackage? {
        val uri = preferences.getString("uri", null)?.let(Uri::parse) ?: return null
        // A copy deleted outside the app reads as absent, so callers publish it again.
        if (!exists(uri, preferences.getString("path", null))) return null
        return SharedUpdatePackage(
            uri,
            preferences.getString("display_name", "").orEmpty(),
            preferences.getString("location", "").orEmpty(),
            preferences.getBoolean("public", false),
            preferences.getString("sha256", "").orEmpty(),
            preferences.getLong("size", 0L),
            preferences.getString("fallback_reason", null),
        )
    }

    // Forgets the current package and deletes its public copy, which a new command or identity
    // supersedes. A private fallback file belongs to the caller and is left alone.
    fun clearCurrent() {
        val location = preferences.getString("path", null) ?: preferences.getString("uri", null)
        if (location != null && preferences.getBoolean("public", false)) deleteCopy(location)
        RECORD_KEYS.fold(preferences.edit()) { editor, key -> editor.remove(key) }.commit()
    }

    // Copies file to Downloads/VitrinTV; on any failure file itself stays current, with a fallbackReason.
    fun publish(file: File, name: String, version: Long, sha256: String): SharedUpdatePackage {
        // The earlier copy is replaced, so Downloads keeps one package and the name stays free.
        clearCurrent()
        val safeName = name.replace(UNSAFE_NAME, "_").take(40)
        val displayName = if (safeName.isEmpty() || safeName == version.toString()) "$FOLDER-$version.apk"
            else "$FOLDER-$safeName-$version.apk"
        return try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) publishToMediaStore(file, displayName, sha256)
            else publishToFile(file, displayName, sha256)
        } catch (exception: Exception) {
            Log.w(TAG, "Public update copy failed; the private copy is kept.", exception)
            recoverInterruptedPublication()
            val reason = if (needsPermission()) "Downloads yazma izni yok; APK uygulama içinde saklandı."
                else "Downloads kopyası oluşturulamadı; APK uygulama içinde saklandı."
            // The URI is informational; openInput reads the recorded path directly.
            val uri = runCatching { FileProvider.getUriForFile(context, "${context.packageName}.updates", file) }
                .getOrElse { Uri.fromFile(file) }
            remember(
                SharedUpdatePackage(uri, displayName, "Uygulama içi kopya ($displayName)", false, sha256, file.length(), reason),
                file.path,
            )
        }
    }

    fun openInput(pkg: SharedUpdatePackage): InputStream {
        // File-backed records are read directly; MediaStore and other URIs go through the resolver.
        val path = preferences.getString("path", null)
        if (path != null && pkg.uri.toString() == preferences.getString("uri", null)) return File(path).inputStream()
        return context.contentResolver.openInputStream(pkg.uri)
            ?: throw FileNotFoundException("Güncelleme dosyası açılamadı.")
    }

    // No FLAG_ACTIVITY_NEW_TASK: the activity starts this for a result, which a new task cancels at once.
    @Suppress("DEPRECATION")
    fun manualIntent(pkg: SharedUpdatePackage): Intent =
        Intent(Intent.ACTION_INSTALL_PACKAGE)
            .setDataAndType(pkg.uri, APK_MIME)
            .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)

    /** Deletes a copy that a process death left half written; it was never recorded as current. */
    fun recoverInterruptedPublication() {
        val pending = preferences.getString("publishing", null) ?: return
        deleteCopy(pending)
        preferences.edit().remove("publishing").commit()
    }

    private fun publishToMediaStore(file: File, displayName: String, sha256: String): SharedUpdatePackage {
        val resolver = context.contentResolver
        val values = ContentValues().apply {
            put(MediaStore.MediaColumns.DISPLAY_NAME, displayName)
            put(MediaStore.MediaColumns.MIME_TYPE, APK_MIME)
            put(MediaStore.MediaColumns.RELATIVE_PATH, "${Environment.DIRECTORY_DOWNLOADS}/$FOLDER")
            put(MediaStore.MediaColumns.IS_PENDING, 1)
        }
        val uri = resolver.insert(MediaStore.Downloads.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY), values)
            ?: throw IOException("Downloads kaydı oluşturulamadı.")
        journal(uri.toString())
        (resolver.openOutputStream(uri) ?: throw IOException("Downloads kopyası yazılamadı.")).use { output ->
            file.inputStream().use { it.copyTo(output) }
            (output as? FileOutputStream)?.fd?.sync()
        }
        // The copy is read back before it becomes visible, so a short write is never published.
        verify(resolver.openInputStream(uri), sha256)
        resolver.update(uri, ContentValues().apply { put(MediaStore.MediaColumns.IS_PENDING, 0) }, null, null)
        // MediaStore renames the file when the name is already taken.
        val finalName = runCatching {
            resolver.query(uri, arrayOf(MediaStore.MediaColumns.DISPLAY_NAME), null, null, null)
                ?.use { if (it.moveToFirst()) it.getString(0) else null }
        }.getOrNull() ?: displayName
        return remember(
            SharedUpdatePackage(uri, finalName, "İndirilenler/$FOLDER/$finalName", true, sha256, file.length()),
            null,
        )
    }

    private fun publishToFile(file: File, displayName: String, sha256: String): SharedUpdatePackage {
        check(!needsPermission()) { "Downloads yazma izni yok." }
        check(Environment.getExternalStorageState() == Environment.MEDIA_MOUNTED) { "Paylaşılan depolama bağlı değil." }
        @Suppress("DEPRECATION")
        val directory = File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), FOLDER)
        if (!directory.isDirectory && !directory.mkdirs()) throw IOException("VitrinTV klasörü oluşturulamadı.")
        val target = File(directory, displayName)
        val partial = File(directory, "$displayName.part")
        journal(partial.path)
        file.inputStream().use { input -> FileOutputStream(partial).use { input.copyTo(it); it.fd.sync() } }
        verify(partial.inputStream(), sha256)
        if (!partial.renameTo(target)) throw IOException("APK Downloads klasörüne taşınamadı.")
        runCatching { MediaScannerConnection.scanFile(context, arrayOf(target.path), arrayOf(APK_MIME), null) }
        return remember(
            SharedUpdatePackage(Uri.fromFile(target), displayName, "İndirilenler/$FOLDER/$displayName", true, sha256, target.length()),
            target.path,
        )
    }

    /** Only Android M through P need the runtime permission to write to Downloads. */
    private fun needsPermission(): Boolean = Build.VERSION.SDK_INT < Build.VERSION_CODES.Q &&
        context.checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED

    // The half-done copy is recorded before any byte is written, so recovery can delete it.
    private fun journal(location: String) =
        check(preferences.edit().putString("publishing", location).commit()) { "Güncelleme kaydı saklanamadı." }

    // The record replaces the journal in one commit. A null path removes the key.
    private fun remember(pkg: SharedUpdatePackage, path: String?): SharedUpdatePackage {
        check(
            preferences.edit().putString("uri", pkg.uri.toString()).putString("display_name", pkg.displayName)
                .putString("location", pkg.location).putBoolean("public", pkg.isPublicDownload)
                .putString("sha256", pkg.sha256).putLong("size", pkg.sizeBytes)
                .putString("fallback_reason", pkg.fallbackReason).putString("path", path)
                .remove("publishing").commit()
        ) { "Güncelleme kaydı saklanamadı." }
        return pkg
    }

    private fun exists(uri: Uri, path: String?): Boolean =
        if (path != null) File(path).isFile else runCatching {
            context.contentResolver.query(uri, arrayOf(BaseColumns._ID), null, null, null)
                ?.use { it.moveToFirst() } ?: false
        }.getOrDefault(true) // An unreadable row counts as present; openInput reports it.

    // A path (starting with "/") is a plain file; anything else is a content URI.
    private fun deleteCopy(location: String) {
        runCatching {
            if (location.startsWith("/")) File(location).delete()
            else context.contentResolver.delete(Uri.parse(location), null, null)
        }.onFailure { Log.w(TAG, "Update copy could not be deleted.", it) }
    }

    private fun verify(input: InputStream?, sha256: String) {
        val digest = MessageDigest.getInstance("SHA-256")
        DigestInputStream(input ?: throw IOException("Downloads kopyası okunamadı."), digest).use { stream ->
            val buffer = ByteArray(64 * 1024)
            while (stream.read(buffer) >= 0) Unit
        }
        check(digest.digest().joinToString("") { "%02x".format(it) } == sha256) { "Downloads kopyası doğrulanamadı." }
    }

    companion object {
        private const val TAG = "VitrinTV"
        private const val FOLDER = "VitrinTV"
        private const val APK_MIME = "application/vnd.android.package-archive"
        private val UNSAFE_NAME = Regex("[^A-Za-z0-9._-]")
        private val RECORD_KEYS = listOf("uri", "display_name", "location", "public", "sha256", "size", "fallback_reason", "path")
    }
}
