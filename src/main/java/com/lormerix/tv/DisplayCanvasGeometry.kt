/*
 * Result of displayCanvasGeometry: logical canvas size, centering offsets and normalized rotation.
 */
package com.lormerix.tv

internal data class DisplayCanvasGeometry(
    val logicalWidth: Int,
    val logicalHeight: Int,
    val centeredLeft: Float,
    val centeredTop: Float,
    val rotationDegrees: Int
)
