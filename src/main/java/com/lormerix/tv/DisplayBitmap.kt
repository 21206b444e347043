/*
 * Classifies cached signage items as images and decodes image files into size-bounded bitmaps. A
 * bounds-only pass yields the dimensions, displayBitmapSampleSize picks a power-of-two sample, and
 * decoding uses RGB_565, doubling the sample after each out-of-memory failure; unreadable files
 * and runtime errors yield null.
 */
package com.lormerix.tv

import android.graphics.Bitmap
import android.graphics.BitmapFactory

/**
 * Either test is enough, and the extension check ignores case.
 */
internal fun CachedSignageItem.isImage(): Boolean =
    mime.startsWith("image/") || localPath.matches(Regex(".*\\.(jpg|jpeg|png|webp)$", RegexOption.IGNORE_CASE))

internal fun decodeDisplayBitmap(path: String): Bitmap? = try {
    val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
    BitmapFactory.decodeFile(path, bounds)
    if (bounds.outWidth <= 0 || bounds.outHeight <= 0) null else {
        var sample = displayBitmapSampleSize(bounds.outWidth, bounds.outHeight)
        // Retry with a coarser sample size when decoding runs out of memory.
        repeat(3) {
            try {
                return BitmapFactory.decodeFile(
                    path,
                    BitmapFactory.Options().apply {
                        inSampleSize = sample
                        inPreferredConfig = Bitmap.Config.RGB_565
                    }
                )
            } catch (_: OutOfMemoryError) {
                sample *= 2
            }
        }
        // Reached only after three out-of-memory failures in a row.
        null
    }
} catch (_: RuntimeException) {
    null
} catch (_: OutOfMemoryError) {
    null
}
