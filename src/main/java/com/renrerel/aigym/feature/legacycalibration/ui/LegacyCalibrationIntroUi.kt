/*
 * Bundles display text, progress steps, two visibility flags, primary and secondary titles, and an
 * optional repeatLastOrdinal.
 */
package com.renrerel.aigym.feature.legacycalibration.ui

data class LegacyCalibrationIntroUi(
    val eyebrow: String,
    val title: String,
    val detail: String,
    val steps: List<LegacyCalibrationProgressStepUi>,
    val showsRestartWarning: Boolean,
    val showsTechniqueGuidance: Boolean,
    val primaryTitle: String,
    val secondaryTitle: String,
    val repeatLastOrdinal: Int?,
)
