/*
 * Effective display rotation from the panel orientation plus an optional local override, with the
 * init block rejecting any other values.
 */
package com.lormerix.tv

internal data class DisplayRotationState(
    val panelOrientation: String = "landscape",
    val localRotationDegrees: Int? = null
) {
    init {
        require(panelOrientation == "landscape" || panelOrientation == "portrait")
        require(localRotationDegrees == null || localRotationDegrees in setOf(0, 90, 180, 270))
    }

    /**
     * A local override wins, otherwise portrait means 90 degrees and landscape 0.
     */
    val rotationDegrees: Int
        get() = localRotationDegrees ?: if (panelOrientation == "portrait") 90 else 0

    /**
     * Turns from the effective value, so a portrait panel with no override becomes 180.
     */
    fun rotateClockwise(): DisplayRotationState = copy(
        localRotationDegrees = (rotationDegrees + 90) % 360
    )

    fun followPanel(): DisplayRotationState = copy(localRotationDegrees = null)
}
