package com.renrerel.aigym.feature.directcalibration

import java.math.BigDecimal

/**
 * Starting load and per-step load increment for a direct calibration.
 */
data class DirectCalibrationInputs(
    val startingLoadKg: BigDecimal = BigDecimal("20"),
    val loadIncrementKg: BigDecimal = BigDecimal("5"),
)
