/*
 * Parses a partial policy update from a key-value payload and merges it onto the current policy.
 * Only the two known keys with Boolean values are accepted, and absent keys keep their current
 * values.
 */
package com.lormerix.tv

data class PlayerPolicyUpdate(val autoStartEnabled: Boolean?, val foregroundRecoveryEnabled: Boolean?) {
    fun resolve(current: PlayerPolicy, canRecover: Boolean): PlayerPolicy {
        // Only a request to turn recovery on is refused; false or absent passes even when
        // canRecover is false.
        require(foregroundRecoveryEnabled != true || canRecover) {
            "Bu TV'de arka plandan yayın açma yetkisi yok. Önce uygun yönetim veya uzaktan yayın açma izni gerekir."
        }
        return PlayerPolicy(
            autoStartEnabled ?: current.autoStartEnabled,
            foregroundRecoveryEnabled ?: current.foregroundRecoveryEnabled,
        )
    }

    companion object {
        fun parse(payload: Map<String, Any>): PlayerPolicyUpdate {
            val allowed = setOf("auto_start_enabled", "foreground_recovery_enabled")
            require(payload.isNotEmpty() && payload.keys.all(allowed::contains)) {
                "En az bir geçerli yayın ayarı gerekir."
            }
            // A key present with a non-Boolean value, such as the text "true", fails here rather
            // than at the casts below.
            require(payload.values.all { it is Boolean }) { "Yayın ayarları gerçek boolean olmalıdır." }
            return PlayerPolicyUpdate(
                payload["auto_start_enabled"] as Boolean?,
                payload["foreground_recovery_enabled"] as Boolean?,
            )
        }
    }
}
