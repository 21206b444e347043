/*
 * Describes one locally stored media item with its MIME type and play duration in milliseconds.
 */
package com.lormerix.tv

data class CachedSignageItem(
    val id: String,
    val name: String,
    val mime: String,
    val localPath: String,
    val durationMs: Long,
)
