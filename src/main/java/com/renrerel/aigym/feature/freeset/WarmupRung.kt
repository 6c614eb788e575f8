package com.renrerel.aigym.feature.freeset

import java.math.BigDecimal

/**
 * loadKg uses BigDecimal, keeping fractional kilograms exact without floating-point rounding.
 */
data class WarmupRung(
    val ordinal: Int,
    val loadKg: BigDecimal,
    val reason: String,
    val plateCount: Int,
    /** True once this rung was edited. */
    val edited: Boolean = false,
)
