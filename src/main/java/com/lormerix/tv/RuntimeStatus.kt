/*
 * Immutable status value with a required title and optional defaults.
 */
package com.lormerix.tv

internal data class RuntimeStatus(
    val title: String,
    val detail: String = "",
    val deviceId: Int? = null,
    val isOffline: Boolean = false
)
