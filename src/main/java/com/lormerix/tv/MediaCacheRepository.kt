/*
 * Downloads, checks and caches signage media listed in a JSON payload, then saves a manifest that
 * points the player at the local files. prepareAndActivate wraps prepareManifest and records the
 * outcome in lastSyncError. prepareManifest and preload hold the shared operationLock while
 * destinationFor names each file, cacheItem downloads it and pruneCache frees space. Files in the
 * stored manifest and in playingPaths are kept out of every deletion. Cache file names are SHA-256
 * hashes of the asset id, the URL without its query, and the version, followed by an extension.
 */
package com.lormerix.tv

import android.graphics.BitmapFactory
import android.media.MediaMetadataRetriever
import java.io.File
import java.net.URI
import java.security.MessageDigest
import java.util.concurrent.locks.ReentrantLock
import org.json.JSONObject

class MediaCacheRepository(
    private val store: DeviceStore,
    private val api: PlayerApiClient
) {
    /**
     * Fourteen days in milliseconds (1,209,600,000). pruneCache applies this age limit only to
     * image files.
     */
    private val unusedImageLifetimeMs = 14L * 24 * 60 * 60 * 1000
    /**
     * 512 MiB (536,870,912 bytes) is the free-space floor that pruneCache tries to keep.
     */
    private val minimumFreeSpaceBytes = 512L * 1024 * 1024

    /**
     * The default branchGeneration is read from the store when the call is made, before the lock
     * is taken. On success lastSyncError is cleared; on failure it gets at most 300 characters.
     */
    fun prepareAndActivate(
        payload: JSONObject,
        identity: DeviceIdentity? = null,
        branchGeneration: Long = store.branchGeneration()
    ): CachedManifest =
        try {
            prepareManifest(payload, identity, branchGeneration).also {
                lastSyncError = ""
            }
        } catch (error: Exception) {
            // Hata mesajı kısaltılarak saklanır ve hata yeniden fırlatılır.
            lastSyncError = (error.message ?: error::class.java.simpleName).take(300)
            throw error
        }

    private fun prepareManifest(
        payload: JSONObject,
        identity: DeviceIdentity?,
        branchGeneration: Long
    ): CachedManifest {
        // The lock lives in the companion, so every instance shares it. A thread that is
        // interrupted while waiting gets InterruptedException, which prepareAndActivate records
        // and rethrows.
        operationLock.lockInterruptibly()
        try {
        val assignment = payload.optJSONObject("assignment")
        val immediateItems = payload.optJSONArray("items").toObjectList()
        // The destination and partial-download names of the new items are protected as well, so
        // this first prune keeps .part files that a download will resume.
        val immediateProtected = protectedPaths() + downloadPaths(immediateItems)
        pruneCache(immediateProtected)
        val overriddenMediaAssetId = payload.optJSONObject("override")
            ?.optJSONObject("media_asset")
            ?.optLong("id")
            ?.takeIf { it > 0L }
        // The revision uses the assignment version if it is positive. Otherwise it is the override
        // asset id negated (id 42 gives -42), which keeps it apart from versions. Otherwise it is
        // the hash of the item ids joined with colons (ids 3 and 5 give "3:5").
        val assignmentVersion = assignment?.optLong("version")?.takeIf { it > 0L }
            ?: overriddenMediaAssetId?.let { -it }
            ?: immediateItems.joinToString(":") { it.optString("id") }.hashCode().toLong()
        // cacheItem returns null for rows that have no media, are not ready or have a blank URL,
        // and each null counts as a failure in the check below. A failed download throws straight
        // out of this method.
        val cachedItems = immediateItems.mapNotNull { cacheItem(it, immediateProtected) }
        // Kalemlerden biri bile indirilemediyse yeni yayın etkinleştirilmez.
        if (immediateItems.isNotEmpty() && cachedItems.size != immediateItems.size) {
            throw IllegalStateException("Yeni yayının bütün dosyaları indirilemedi; eski yayın korunuyor.")
        }
        val serverTimeMs = payload.optLong("server_time_ms", System.currentTimeMillis())
        // The offset is server_time_ms minus the local sample time; a server time of 1,000,500
        // with a sample of 1,000,000 gives 500. If both keys are missing, both values come from
        // the local clock.
        val clockSampleLocalMs = payload.optLong("_clock_sample_local_ms", System.currentTimeMillis())
        val receivedAtMs = System.currentTimeMillis()
        // branchKnown and screenKnown record only that the key exists; an id of zero or less still
        // becomes null.
        val manifest = CachedManifest(
            revision = assignmentVersion,
            activatedAt = receivedAtMs,
            items = cachedItems,
            assignmentId = assignment?.optInt("id")?.takeIf { it > 0 },
            playOnce = assignment?.optBoolean("play_once", false) == true,
            playlistStartAtMs = payload.optLong("playlist_start_at_ms", serverTimeMs),
            serverClockOffsetMs = serverTimeMs - clockSampleLocalMs,
            branchId = payload.optInt("branch_id", 0).takeIf { it > 0 },
            branchKnown = payload.has("branch_id"),
            screenId = payload.optInt("screen_id", 0).takeIf { it > 0 },
            screenKnown = payload.has("screen_id")
        )
        // The manifest is saved before the final prune, so files of the previous manifest lose
        // their protection. They are deleted only if they are .part files, stale images, or needed
        // to free space.
        store.saveManifestForIdentity(manifest, identity, branchGeneration)
        val activePaths = manifest.items.map { it.localPath }.toSet()
        pruneCache(activePaths + playingPaths)
        return manifest
        } finally {
            operationLock.unlock()
        }
    }

    /**
     * Downloads items without saving a manifest. A throwing item stops the remaining ones, and
     * lastSyncError is not touched.
     */
    fun preload(payload: JSONObject) {
        // İndirmeler aynı kilit altında sırayla yapılır.
        operationLock.lockInterruptibly()
        try {
        val items = payload.optJSONArray("items").toObjectList()
        val protectedPaths = protectedPaths() + downloadPaths(items)
        items.forEach { cacheItem(it, protectedPaths) }
        pruneCache(protectedPaths)
        } finally {
            operationLock.unlock()
        }
    }

    /**
     * Deletes every unprotected entry in the cache directory and returns how many deletions
     * succeeded; an unreadable directory gives 0.
     */
    fun clearInactive(): Int {
        // Aktif manifestteki ve o an oynatılan dosyalar silinmez.
        if (!operationLock.tryLock()) {
            throw IllegalStateException("İçerik indiriliyor; cache temizliğini indirme bitince tekrar deneyin.")
        }
        try {
        val activePaths = protectedPaths()
        var removed = 0
        store.cacheDirectory.listFiles()?.forEach {
            if (it.absolutePath !in activePaths && it.delete()) removed += 1
        }
        return removed
        } finally {
            operationLock.unlock()
        }
    }

    /**
     * Reads the stored manifest each time it is called, so the result reflects the last saved
     * manifest.
     */
    private fun protectedPaths(): Set<String> =
        (store.loadManifest()?.items?.map { it.localPath }?.toSet() ?: emptySet()) + playingPaths

    /**
     * Each item contributes its destination and three partial-file names; rows with no destination
     * contribute nothing.
     */
    private fun downloadPaths(items: List<JSONObject>): Set<String> = items.flatMap { row ->
        destinationFor(row)?.absolutePath?.let { path ->
            listOf(path, "$path.part", "$path.part.resume", "$path.part.resume.tmp")
        }.orEmpty()
    }.toSet()

    private fun destinationFor(row: JSONObject): File? {
        val media = row.optJSONObject("media_asset") ?: return null
        val url = media.optString("url").takeIf(String::isNotBlank) ?: return null
        // When the media id is blank or the text null, the row id is used instead.
        val assetId = media.optString("id").takeIf { it.isNotBlank() && it != "null" } ?: row.optString("id")
        val mime = media.optString("mime", media.optString("type", "application/octet-stream"))
        // Süre anahtara dahil değildir; süre değişikliği aynı dosyayı yeniden indirmez.
        // URL'nin sorgu ve parça kısmı da anahtara katılmaz.
        val version = media.optString("version")
        // Two URLs that differ only in query, such as ?t=1 and ?t=2, map to the same key and the
        // same file.
        val stableKey = "$assetId:${stableUrl(url)}:$version"
        return File(store.cacheDirectory, sha256(stableKey) + extensionFor(url, mime))
    }

    private fun cacheItem(row: JSONObject, protectedPaths: Set<String>): CachedSignageItem? {
        val media = row.optJSONObject("media_asset") ?: return null
        if (media.optString("status") != "ready") return null
        val url = media.optString("url").takeIf(String::isNotBlank) ?: return null
        val itemId = row.optString("id", media.optString("id"))
        val name = media.optString("name").takeIf(String::isNotBlank) ?: "İçerik #$itemId"
        val mime = media.optString("mime", media.optString("type", "application/octet-stream"))
        // Priority is effective_duration_ms, then duration_override_ms, then duration_ms, then
        // 10,000. A result of 400 is raised to 1,000.
        val durationMs = row.optLong(
            "effective_duration_ms",
            row.optLong("duration_override_ms", media.optLong("duration_ms", 10_000L))
        ).coerceAtLeast(1_000L)
        val destination = destinationFor(row) ?: return null
        val expectedSize = media.optLong("size_bytes", 0L).takeIf { it > 0L }
        // The file is fetched again when it is missing or empty, or when a positive size_bytes
        // differs from its length. If the size is absent or zero, any non-empty file is accepted.
        if (!destination.exists() || destination.length() == 0L ||
            expectedSize != null && destination.length() != expectedSize
        ) {
            val partial = File(store.cacheDirectory, "${destination.name}.part")
            // İndirme yarıda kalırsa .part dosyası sonraki denemede devam etmek için korunur.
            var downloaded = false
            try {
                // The value passed to the progress callback becomes pruneCache's incomingBytes,
                // and the partial file is protected during that prune.
                api.download(url, partial, resumable = true) { pruneCache(protectedPaths + partial.absolutePath, it) }
                downloaded = true
                if (partial.length() <= 0L) throw IllegalStateException("Boş medya dosyası indirildi.")
                if (expectedSize != null && partial.length() != expectedSize) {
                    throw IllegalStateException("Medya boyutu merkezdeki kayıtla eşleşmiyor; mevcut yayın korunuyor.")
                }
                validateMedia(partial, mime, destination.extension)
                // Doğrulanan dosya hedefe tek adımda taşınır.
                if (!partial.renameTo(destination)) {
                    throw IllegalStateException("İndirilen dosya atomik olarak kaydedilemedi.")
                }
            } catch (error: Throwable) {
                // If the download itself threw, the .part file is kept so it can resume. If the
                // size check, validation or rename failed after the download, the file is deleted.
                if (downloaded && partial.exists()) partial.delete()
                throw error
            }
            if (partial.exists()) partial.delete()
        }
        // Touching the modification time resets the fourteen-day image expiry and moves the file
        // to the end of the oldest-first eviction order.
        destination.setLastModified(System.currentTimeMillis())
        return CachedSignageItem(itemId, name, mime, destination.absolutePath, durationMs)
    }

    // Görselin boyutları ya da videonun genişlik/yüksekliği okunamıyorsa dosya reddedilir.
    private fun validateMedia(file: File, mime: String, extension: String) {
        // Anything that is not an image is checked as video, so such files must report a width and
        // height.
        val isImage = mime.startsWith("image/") ||
            extension in setOf("jpg", "jpeg", "png", "webp")
        if (isImage) {
            val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
            // Only the header is decoded, so no pixel memory is allocated. An undecodable file
            // leaves the dimensions non-positive.
            BitmapFactory.decodeFile(file.path, bounds)
            if (bounds.outWidth <= 0 || bounds.outHeight <= 0) {
                throw IllegalStateException("Geçersiz görsel; mevcut yayın korunuyor.")
            }
        } else {
            val retriever = MediaMetadataRetriever()
            try {
                retriever.setDataSource(file.path)
                val width = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH)
                    ?.toIntOrNull() ?: 0
                val height = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT)
                    ?.toIntOrNull() ?: 0
                if (width <= 0 || height <= 0) {
                    throw IllegalStateException("Video bilgisi okunamadı; mevcut yayın korunuyor.")
                }
            } finally {
                // Release errors are swallowed so they cannot hide the validation exception.
                runCatching { retriever.release() }
            }
        }
    }

    /**
     * Works in two passes: first a cleanup by name and age, then oldest-first eviction until
     * enough space is free.
     */
    private fun pruneCache(protectedPaths: Set<String>, incomingBytes: Long = 0L) {
        // Korunmayan .part dosyaları ve on dört günden uzun süredir kullanılmayan görseller silinir.
        val stale = System.currentTimeMillis() - unusedImageLifetimeMs
        store.cacheDirectory.listFiles().orEmpty()
            .asSequence()
            .filter { it.isFile && it.absolutePath !in protectedPaths }
            .filter { it.name.endsWith(".part") || (it.isImageFile() && it.lastModified() < stale) }
            .forEach(File::delete)

        // En düşük 512 MB'yi koru ve gelen dosya için de yeterli alanı eski dosyaları silerek hazırla.
        val minimumRequiredSpace = maxOf(
            minimumFreeSpaceBytes,
            incomingBytes.coerceAtMost(Long.MAX_VALUE - minimumFreeSpaceBytes) + minimumFreeSpaceBytes
        )
        if (store.cacheDirectory.usableSpace >= minimumRequiredSpace) return
        store.cacheDirectory.listFiles().orEmpty()
            .asSequence()
            .filter { it.isFile && it.absolutePath !in protectedPaths }
            .sortedBy(File::lastModified)
            .forEach {
                // This return leaves pruneCache as soon as enough space is free. Any unprotected
                // file, including videos, can be evicted.
                if (store.cacheDirectory.usableSpace >= minimumRequiredSpace) return
                it.delete()
            }
    }

    private fun File.isImageFile(): Boolean =
        extension.lowercase() in setOf("jpg", "jpeg", "png", "webp")

    // URL'nin sorgu ve parça kısmı atılır; aynı dosya farklı sorgularla aynı anahtara düşer.
    private fun stableUrl(raw: String): String =
        runCatching {
            val uri = URI(raw)
            // The multi-argument constructor rebuilds the URL without its query and fragment. If
            // parsing fails, the fallback cuts the text at ? and #.
            URI(uri.scheme, uri.authority, uri.path, null, null).toString()
        }.getOrElse { raw.substringBefore('?').substringBefore('#') }

    private fun extensionFor(url: String, mime: String): String {
        // Önce URL'deki uzantı kullanılır; tanınmazsa MIME türüne göre seçilir.
        val ext = runCatching { File(URI(url).path).extension.lowercase() }.getOrDefault("")
        // A path ending in .MP4 gives .mp4. A .mov path with a video MIME type gives .mp4.
        // Unrecognised types fall back to .jpg.
        return if (ext in setOf("mp4", "webm", "jpg", "jpeg", "png", "webp")) ".$ext" else when {
            mime.contains("video") -> ".mp4"
            mime.contains("png") -> ".png"
            mime.contains("webp") -> ".webp"
            else -> ".jpg"
        }
    }

    /**
     * Produces 64 lowercase hex characters from the UTF-8 bytes of the key.
     */
    private fun sha256(value: String): String = MessageDigest.getInstance("SHA-256")
        .digest(value.toByteArray())
        .joinToString("") { "%02x".format(it) }

    companion object {
        private val operationLock = ReentrantLock()

        // Oynatıcının o an kullandığı dosyalar temizlikte korunur.
        @Volatile
        var playingPaths: Set<String> = emptySet()

        /**
         * Written only by prepareAndActivate. It is volatile so that other threads reading the
         * status see the latest value.
         */
        @Volatile
        var lastSyncError: String = ""
    }
}

/**
 * Runs block while holding the lock, waits interruptibly, and always unlocks, even if block
 * throws.
 */
private fun <T> ReentrantLock.withDownloadLock(block: () -> T): T {
    lockInterruptibly()
    try {
        return block()
    } finally {
        unlock()
    }
}
