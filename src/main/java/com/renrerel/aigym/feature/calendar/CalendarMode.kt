/*
 * Names the three spans a calendar view can show: week, month and year.
 */
package com.renrerel.aigym.feature.calendar

enum class CalendarMode {
    WEEK,
    MONTH,
    YEAR,
}
