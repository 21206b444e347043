/*
 * Computes the rotated logical canvas for an output surface and the downsampling factor for
 * decoding display images.
 */
package com.lormerix.tv

import kotlin.math.max
import kotlin.math.min

internal fun displayCanvasGeometry(
    outputWidth: Int,
    outputHeight: Int,
    rotationDegrees: Int
): DisplayCanvasGeometry {
    // Maps any integer, negatives included, into 0 to 359, so -90 becomes 270.
    val normalized = ((rotationDegrees % 360) + 360) % 360
    require(normalized % 90 == 0) { "Display rotation must be a multiple of 90 degrees" }
    val safeWidth = outputWidth.coerceAtLeast(0)
    val safeHeight = outputHeight.coerceAtLeast(0)
    val logicalWidth: Int
    val logicalHeight: Int
    // Quarter turns swap width and height, and negative sizes are already clamped to zero.
    if (normalized % 180 == 0) {
        logicalWidth = safeWidth
        logicalHeight = safeHeight
    } else {
        logicalWidth = safeHeight
        logicalHeight = safeWidth
    }
    // The offsets center the logical canvas on the output, so 1920x1080 at 90 degrees gives
    // 1080x1920 with left 420 and top -420.
    return DisplayCanvasGeometry(
        logicalWidth = logicalWidth,
        logicalHeight = logicalHeight,
        centeredLeft = (safeWidth - logicalWidth) / 2f,
        centeredTop = (safeHeight - logicalHeight) / 2f,
        rotationDegrees = normalized
    )
}

// Smallest power-of-two sample size that fits the long side into 1920 and the short side into 1080.
internal fun displayBitmapSampleSize(width: Int, height: Int): Int {
    var sample = 1
    // Sides are ceiling-divided in Long arithmetic, so 4000x3000 yields 4, because at 2 the long
    // side is still 2000.
    while (
        (max(width, height).coerceAtLeast(1).toLong() + sample - 1) / sample > 1_920L ||
        (min(width, height).coerceAtLeast(1).toLong() + sample - 1) / sample > 1_080L
    ) {
        sample *= 2
    }
    return sample
}
