/*
 * One progress step with its ordinal, its load and percentage as preformatted strings, and its
 * appearance.
 */
package com.renrerel.aigym.feature.legacycalibration.ui

data class LegacyCalibrationProgressStepUi(
    val ordinal: Int,
    val loadKg: String,
    val percentage: String,
    val appearance: LegacyCalibrationStepAppearance,
)
