/*
 * Describes an update package: its Uri, name, location, SHA-256, size, and an optional fallback
 * reason.
 */
package com.lormerix.tv

import android.net.Uri

data class SharedUpdatePackage(
    val uri: Uri,
    val displayName: String,
    val location: String,
    val isPublicDownload: Boolean,
    val sha256: String,
    val sizeBytes: Long,
    val fallbackReason: String? = null,
)
