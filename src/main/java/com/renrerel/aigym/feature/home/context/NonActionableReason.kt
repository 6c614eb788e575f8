/*
 * Reasons a calibration is non-actionable, carried by the Unavailable state.
 */
package com.renrerel.aigym.feature.home.context

enum class NonActionableReason {
    UnsupportedVersion,
    UnknownGoal,
    UnknownCalibrationState,
    InvalidSteps,
    UnknownStepState,
    UnknownResultState,
    InvalidResult,
}
