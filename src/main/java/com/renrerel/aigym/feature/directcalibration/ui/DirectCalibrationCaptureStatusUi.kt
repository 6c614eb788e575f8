/*
 * Pairs a capture status kind with an optional detail and two optional titles, each null by
 * default.
 */
package com.renrerel.aigym.feature.directcalibration.ui

data class DirectCalibrationCaptureStatusUi(
    val kind: DirectCalibrationCaptureStatusKind,
    val detail: String? = null,
    val primaryTitle: String? = null,
    val secondaryTitle: String? = null,
)
