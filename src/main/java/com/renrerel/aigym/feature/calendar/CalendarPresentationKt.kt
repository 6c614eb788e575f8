/*
 * Formats a decimal as a percent label by truncating to two places, so 12.345 gives 12.34% and
 * 5.00 gives 5%, while null stays null.
 */
@file:JvmName("CalendarPresentationKt")

package com.renrerel.aigym.feature.calendar

import java.math.BigDecimal
import java.math.RoundingMode

fun CalendarIntensity.percentText(value: BigDecimal?): String? =
    value
        ?.setScale(2, RoundingMode.DOWN)
        ?.stripTrailingZeros()
        ?.toPlainString()
        ?.plus("%")
