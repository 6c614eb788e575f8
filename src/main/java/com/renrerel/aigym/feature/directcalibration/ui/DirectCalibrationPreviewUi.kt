/*
 * Holds the preview's list of loads as BigDecimal values, which keep exact decimals.
 */
package com.renrerel.aigym.feature.directcalibration.ui

import java.math.BigDecimal

data class DirectCalibrationPreviewUi(
    val loadsKg: List<BigDecimal>,
)
