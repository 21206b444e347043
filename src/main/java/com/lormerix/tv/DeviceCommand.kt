/*
 * Holds a command with a JSON payload; isExpired passes expiresAt and the current time to
 * commandExpired.
 */
package com.lormerix.tv

import org.json.JSONObject

data class DeviceCommand(val id: String, val type: String, val payload: JSONObject, val expiresAt: String? = null) {
    fun isExpired(nowMs: Long = System.currentTimeMillis()): Boolean = commandExpired(expiresAt, nowMs)
}
