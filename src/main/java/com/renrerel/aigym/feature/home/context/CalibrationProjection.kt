/*
 * Either an accepted CalibrationRead or a non-actionable outcome carrying its reason.
 */
package com.renrerel.aigym.feature.home.context

sealed interface CalibrationProjection {
    data class Accepted(val calibration: CalibrationRead) : CalibrationProjection
    data class NonActionable(val reason: NonActionableReason) : CalibrationProjection
}
