/*
 * Decides whether a command's ISO-8601 expiry has passed. A missing or blank expiry never expires;
 * an unparsable one counts as expired.
 */
package com.lormerix.tv

import java.text.ParsePosition
import java.text.SimpleDateFormat
import java.util.Locale

fun commandExpired(expiresAt: String?, nowMs: Long): Boolean {
    if (expiresAt.isNullOrBlank()) return false
    return runCatching {
        val canonicalZone = expiresAt.replace(Regex("Z$"), "+0000")
            .replace(Regex("([+-]\\d{2}):(\\d{2})$"), "$1$2")
        val fractional = Regex("\\.(\\d+)(?=[+-]\\d{4}$)")
        val hasFraction = fractional.containsMatchIn(canonicalZone)
        // Fractions are cut or padded to milliseconds, so .5 becomes .500 and .123456 becomes
        // .123.
        val parsableDate = fractional.replace(canonicalZone) { "." + it.groupValues[1].take(3).padEnd(3, '0') }
        val format = SimpleDateFormat(
            if (hasFraction) "yyyy-MM-dd'T'HH:mm:ss.SSSZ" else "yyyy-MM-dd'T'HH:mm:ssZ",
            Locale.US
        ).apply { isLenient = false }
        val position = ParsePosition(0)
        val expiry = format.parse(parsableDate, position) ?: return@runCatching true
        // Text left over after parsing also counts as expired.
        position.index != parsableDate.length || expiry.time <= nowMs
    }.getOrDefault(true)
}
