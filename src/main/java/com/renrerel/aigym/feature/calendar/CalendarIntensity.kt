/*
 * Maps a wire intensity string to an enum value, and null, unmatched or differently cased strings
 * become UNKNOWN.
 */
package com.renrerel.aigym.feature.calendar

enum class CalendarIntensity {
    LOW,
    MEDIUM,
    HIGH,
    UNKNOWN;

    companion object {
        fun fromWire(value: String?): CalendarIntensity =
            when (value) {
                "LOW" -> LOW
                "MEDIUM" -> MEDIUM
                "HIGH" -> HIGH
                else -> UNKNOWN
            }
    }
}
