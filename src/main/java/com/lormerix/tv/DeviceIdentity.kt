/*
 * Holds device credentials and the API base URL; by default the id is null and both tokens are
 * empty.
 */
package com.lormerix.tv

data class DeviceIdentity(
    val deviceId: Int? = null,
    val token: String = "",
    val apiBaseUrl: String = "https://api.kiosk-host.example/api/v1".trimEnd('/'),
    val registrationToken: String = "",
)
