/*
 * Maps wire strings to kinds by exact, case-sensitive name; anything else becomes UNKNOWN.
 */
package com.renrerel.aigym.feature.calendar

enum class CalendarWorkoutKind {
    LEGACY,
    MEASUREMENT,
    SOLO,
    VBT,
    UNKNOWN;

    companion object {
        fun fromWire(value: String) = entries.firstOrNull { it.name == value } ?: UNKNOWN
    }
}
