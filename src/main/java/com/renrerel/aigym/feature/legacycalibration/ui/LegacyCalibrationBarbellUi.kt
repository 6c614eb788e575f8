/*
 * Holds the per-side plate list and its label; either may be null.
 */
package com.renrerel.aigym.feature.legacycalibration.ui

import java.math.BigDecimal

data class LegacyCalibrationBarbellUi(
    val platesPerSide: List<BigDecimal>?,
    val platesPerSideLabel: String?,
)
