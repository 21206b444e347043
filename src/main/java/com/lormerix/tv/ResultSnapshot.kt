/*
 * Value holding an id, a revision number, a result and a detail.
 */
package com.lormerix.tv

internal data class ResultSnapshot(
    val id: String,
    val revision: Long,
    val result: String,
    val detail: String
)
