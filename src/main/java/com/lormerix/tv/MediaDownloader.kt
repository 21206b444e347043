/*
 * Downloads a URL into a file, resuming when it can. A sidecar ".resume" properties file stores
 * the query-free source and a strong ETag, and a later call that matches both asks only for the
 * missing bytes with Range and If-Range. The response's status, Content-Range, length, byte cap
 * and free disk space are checked before any bytes are written. Copying stops on interrupt, on the
 * time limit or when disk space runs low. On an IOException the partial file is kept if resuming
 * is allowed; otherwise the file and checkpoint are deleted.
 */
package com.lormerix.tv

import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.io.InterruptedIOException
import java.net.HttpURLConnection
import java.net.URI
import java.util.Properties

/**
 * The default clock comes from System.nanoTime, so changes to the wall clock do not move the time
 * limit.
 */
internal class MediaDownloader(
    private val open: (String) -> HttpURLConnection,
    private val elapsedMs: () -> Long = { System.nanoTime() / 1_000_000 },
) {
    // Returns only after the full body is written and synced, and throws when the response or the
    // copy is rejected.
    fun download(
        url: String,
        destination: File,
        maxBytes: Long,
        prepareSpace: (Long) -> Unit,
        resumable: Boolean,
    ) {
        val checkpoint = File("${destination.path}.resume")
        // Keeps only the scheme, authority and path, so a URL whose query changes still matches
        // its checkpoint.
        val stableSource = stableSource(url)
        // A missing or unreadable checkpoint gives null, which forces a fresh download.
        val savedCheckpoint = runCatching {
            Properties().also { checkpoint.inputStream().use(it::load) }
        }.getOrNull()
        val checkpointValidator = savedCheckpoint?.getProperty("validator").orEmpty()
        // The resume offset is the length already on disk; for example, 5000 bytes gives "Range:
        // bytes=5000-".
        var resumeFrom = if (
            resumable &&
            destination.isFile &&
            destination.length() > 0 &&
            savedCheckpoint?.getProperty("source") == stableSource &&
            checkpointValidator.isNotBlank()
        ) {
            destination.length()
        } else {
            0L
        }
        // With no usable resume point, any leftover file and checkpoint are removed before
        // connecting.
        if (resumeFrom == 0L) {
            destination.delete()
            checkpoint.delete()
        }
        val connection = open(url)
        val startedAt = elapsedMs()
        // Whether partial data survives an I/O failure.
        var keepPartial = resumeFrom > 0L
        try {
            connection.setRequestProperty("Accept-Encoding", "identity")
            if (resumeFrom > 0L) {
                connection.setRequestProperty("Range", "bytes=$resumeFrom-")
                // If-Range makes the server send the whole body with 200 rather than 206 when the
                // stored ETag no longer matches.
                connection.setRequestProperty("If-Range", checkpointValidator)
            }
            val code = connection.responseCode
            if (code != HttpURLConnection.HTTP_OK && code != HttpURLConnection.HTTP_PARTIAL) {
                // A 416 means the stored offset cannot be served, so the catch below discards the
                // partial file.
                if (code == 416) keepPartial = false
                throw IOException("Medya sunucusu HTTP $code yanıtı döndürdü.")
            }
            // A negative or non-numeric length counts as unknown.
            var expectedBytes = connection.getHeaderField("Content-Length")?.toLongOrNull()?.takeIf { it >= 0L }
            val validator = validator(connection)
            val partial = code == HttpURLConnection.HTTP_PARTIAL
            if (partial) {
                // A 206 is accepted only for a request that sent Range.
                require(resumeFrom > 0L) { "Medya sunucusu istenmeyen kısmi dosya döndürdü." }
                val contentRange = parseRange(connection.getHeaderField("Content-Range"))
                // For example, resuming at 5000 of 8000 bytes requires "bytes 5000-7999/8000" and,
                // if Content-Length is present, a value of 3000.
                require(
                    contentRange != null &&
                        contentRange.first == resumeFrom &&
                        contentRange.second < contentRange.third &&
                        contentRange.second >= contentRange.first &&
                        (expectedBytes == null || expectedBytes == contentRange.second - contentRange.first + 1)
                ) { "Medya sunucusunun devam yanıtı geçersiz; dosya yeniden indirilecek." }
                require(validator.isBlank() || validator == checkpointValidator) { "Medya sürümü indirme sırasında değişti." }
                // From here on, expectedBytes is the size of the whole file, not of this response.
                expectedBytes = contentRange.third
            } else {
                // A 200 restarts the download from zero, so the file is rewritten.
                resumeFrom = 0L
            }
            require(expectedBytes == null || expectedBytes <= maxBytes) { "İndirme boyutu sınırı aşıldı." }
            if (!partial) destination.delete()
            // For example, a total of 8000 resumed at 5000 leaves 3000; an unknown size passes 0.
            val remainingBytes = ((expectedBytes ?: 0L) - resumeFrom).coerceAtLeast(0L)
            prepareSpace(remainingBytes)
            val parent = requireNotNull(destination.parentFile)
            // Requires a 64 MiB reserve to stay free after the remaining bytes are stored.
            check(
                parent.usableSpace >= 64L * 1024 * 1024 &&
                    (expectedBytes == null || expectedBytes - resumeFrom <= parent.usableSpace - 64L * 1024 * 1024)
            ) { "İndirme için yeterli disk alanı yok; mevcut yayın korunuyor." }
            val activeValidator = if (partial) checkpointValidator else validator
            keepPartial = resumable && activeValidator.isNotBlank()
            // The checkpoint is saved before any bytes are written, so a run that stops early can
            // resume later.
            if (keepPartial) saveCheckpoint(checkpoint, stableSource, activeValidator) else checkpoint.delete()
            connection.inputStream.use { input ->
                FileOutputStream(destination, partial).use { fileOutput ->
                    val output = fileOutput.buffered(8 * 1024)
                    try {
                        val buffer = ByteArray(64 * 1024)
                        // Counts the whole file, including the resumed prefix, so both limits
                        // compare against the total size.
                        var written = resumeFrom
                        var diskCheck = written
                        while (true) {
                            if (Thread.currentThread().isInterrupted) throw InterruptedIOException("İndirme durduruldu.")
                            // A single download run is limited to 20 minutes.
                            if (elapsedMs() - startedAt > 1_200_000L) {
                                throw InterruptedIOException("İndirme süre sınırına ulaştı; sonraki eşitlemede devam edecek.")
                            }
                            val read = input.read(buffer)
                            if (read < 0) break
                            written += read
                            require(written <= maxBytes && (expectedBytes == null || written <= expectedBytes)) { "İndirme boyutu sınırı aşıldı." }
                            // Free space is checked again after each MiB or more of data, against
                            // the same 64 MiB reserve.
                            if (written - diskCheck >= 1024 * 1024) {
                                if (parent.usableSpace < 64L * 1024 * 1024) {
                                    throw IllegalStateException("Disk alanı azaldı; indirme durduruldu.")
                                }
                                diskCheck = written
                            }
                            output.write(buffer, 0, read)
                        }
                        // An empty file, or a file whose size differs from the known size, counts
                        // as incomplete.
                        if (written <= 0L || expectedBytes != null && written != expectedBytes) {
                            throw IOException("Eksik medya indirildi; sonraki eşitlemede tekrar denenecek.")
                        }
                    } finally {
                        // Flushing and syncing run even on failure, so any partial bytes that are
                        // kept are on disk for the next resume.
                        output.flush()
                        fileOutput.fd.sync()
                    }
                }
            }
            checkpoint.delete()
        } catch (error: Exception) {
            // require and check failures are not IOExceptions, so they discard the file;
            // interrupts and the time limit raise InterruptedIOException, which keeps it.
            if (!(keepPartial && error is IOException)) {
                destination.delete()
                checkpoint.delete()
            }
            throw error
        } finally {
            connection.disconnect()
        }
    }

    // Only a quoted strong ETag can be used with If-Range; weak or unquoted tags give an empty
    // string, which turns resuming off.
    private fun validator(connection: HttpURLConnection): String {
        val etag = connection.getHeaderField("ETag") ?: return ""
        return etag.takeIf { it.startsWith('"') && it.endsWith('"') && !it.startsWith("W/") }.orEmpty()
    }

    // Writes and syncs a temporary file, then renames it onto the checkpoint; the finally removes
    // the temporary file if the rename fails.
    private fun saveCheckpoint(
        checkpoint: File,
        stableSource: String,
        validator: String,
    ) {
        val temporary = File("${checkpoint.path}.tmp")
        try {
            temporary.outputStream().use {
                Properties().apply {
                    setProperty("source", stableSource)
                    setProperty("validator", validator)
                }.store(it, null)
                it.fd.sync()
            }
            check(temporary.renameTo(checkpoint)) { "İndirme devam bilgisi kaydedilemedi." }
        } finally {
            temporary.delete()
        }
    }

    // A URL that cannot be parsed is used unchanged.
    private fun stableSource(url: String): String = runCatching {
        val uri = URI(url)
        URI(uri.scheme, uri.authority, uri.path, null, null).toString()
    }.getOrDefault(url)

    // A missing header, a "*" total or numbers too large for Long give null.
    private fun parseRange(value: String?): Triple<Long, Long, Long>? = runCatching {
        Regex("bytes (\\d+)-(\\d+)/(\\d+)")
            .matchEntire(value.orEmpty())
            ?.destructured
            ?.let { (start, end, total) -> Triple(start.toLong(), end.toLong(), total.toLong()) }
    }.getOrNull()
}
