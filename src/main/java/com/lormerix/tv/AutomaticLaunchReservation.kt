/*
 * Returns the updated budget state, whether the launch may proceed, and a refusal reason.
 */
package com.lormerix.tv

data class AutomaticLaunchReservation(
    val state: AutomaticLaunchState,
    val allowed: Boolean,
    val reason: String,
)
