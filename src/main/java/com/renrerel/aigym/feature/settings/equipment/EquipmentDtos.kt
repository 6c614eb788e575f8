/*
 * Equipment defaults and the plate denominations on offer, with helpers that match amounts by
 * numeric value.
 */
package com.renrerel.aigym.feature.settings.equipment

import java.math.BigDecimal

val DEFAULT_SENSOR_SPACING_M = BigDecimal("1.31")
val SENSOR_SPACING_CLOSE_M = BigDecimal("0.70")
val DEFAULT_BAR_MASS_KG = BigDecimal("20")
val DEFAULT_PLATE_DENOMINATIONS = listOf("1.25", "2.5", "5", "10", "20").map(::BigDecimal)
val ALLOWED_PLATE_DENOMINATIONS = listOf("25", "20", "15", "10", "5", "2.5", "1.25").map(::BigDecimal)

/**
 * Returns the listed instance, so 2.50 maps to 2.5; a value not in the list gives null.
 */
fun canonicalOfferedDenomination(value: BigDecimal): BigDecimal? =
    ALLOWED_PLATE_DENOMINATIONS.firstOrNull { it.sameNumericValue(value) }

/**
 * compareTo ignores scale, unlike equals.
 */
fun BigDecimal.sameNumericValue(other: BigDecimal): Boolean = compareTo(other) == 0
