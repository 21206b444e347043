/*
 * Decides whether a daily opening window is closed at a given instant in a named time zone, and
 * treats disabled or invalid settings as open.
 */
package com.lormerix.tv

import java.util.Calendar
import java.util.TimeZone

object OperatingHoursRule {
    private val zones = TimeZone.getAvailableIDs().toSet()
    /**
     * Accepts strict HH:mm times from 00:00 to 23:59.
     */
    private val timePattern = Regex("([01][0-9]|2[0-3]):[0-5][0-9]")

    private fun minutes(
        value: String,
    ): Int? =
        if (timePattern.matches(value)) {
            value.substring(0, 2).toInt() * 60 + value.substring(3, 5).toInt()
        } else {
            null
        }

    fun isClosed(
        enabled: Boolean,
        opensAt: String,
        closesAt: String,
        timezone: String,
        nowMs: Long,
    ): Boolean {
        if (!enabled) return false
        val open = minutes(opensAt) ?: return false
        val close = minutes(closesAt) ?: return false
        // Equal opening and closing times, or an unknown zone ID, mean the window is never closed.
        if (open == close || timezone !in zones) return false
        val calendar = Calendar.getInstance(TimeZone.getTimeZone(timezone))
            .apply { timeInMillis = nowMs }
        val minute = calendar.get(Calendar.HOUR_OF_DAY) * 60 +
            calendar.get(Calendar.MINUTE)
        // A window from 22:00 to 06:00 wraps past midnight, so 23:30 is open and 12:00 is closed;
        // the closing minute itself counts as closed.
        val active =
            if (open < close) minute in open until close
            else minute >= open || minute < close
        return !active
    }
}
