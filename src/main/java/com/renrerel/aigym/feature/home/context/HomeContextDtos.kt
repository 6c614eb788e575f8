/*
 * Validates a calibration read and returns either Accepted wrapping the same read or NonActionable
 * with a reason. Checks run in a fixed order (versions, goal, state, steps, step states, result),
 * so a read with several faults reports only the earliest one.
 */
package com.renrerel.aigym.feature.home.context

internal const val CALIBRATION_CONTRACT_VERSION = "solo-vbt-calibration-v1"

internal const val CALIBRATION_POLICY_VERSION = "solo-vbt-calibration/v2"

private val CALIBRATION_GOALS = setOf("STRENGTH", "HYPERTROPHY", "STRENGTH_ENDURANCE")

private val CALIBRATION_STATES = setOf("PENDING", "READY_TO_COMPLETE", "COMPLETED")

private val CALIBRATION_STEP_STATES = setOf("PENDING", "ELIGIBLE", "UNAVAILABLE")

private val CALIBRATION_RESULT_STATES = setOf("AVAILABLE")

internal fun CalibrationRead.safeProjection(): CalibrationProjection {
    // A mismatch in either version alone rejects the read.
    if (
        contractVersion != CALIBRATION_CONTRACT_VERSION ||
        policyVersion != CALIBRATION_POLICY_VERSION
    ) {
        return CalibrationProjection.NonActionable(NonActionableReason.UnsupportedVersion)
    }
    if (goal !in CALIBRATION_GOALS) {
        return CalibrationProjection.NonActionable(NonActionableReason.UnknownGoal)
    }
    if (state !in CALIBRATION_STATES) {
        return CalibrationProjection.NonActionable(NonActionableReason.UnknownCalibrationState)
    }
    // Exactly six steps, each with ordinals in 1..6 and target reps in 1..3.
    if (
        steps.size != 6 ||
        !steps.all {
            it.ordinal in 1..6 &&
                it.setOrdinal in 1..6 &&
                it.targetRepsMin in 1..3 &&
                it.targetRepsMax in 1..3 &&
                it.targetRepsDefault in 1..3
        }
    ) {
        return CalibrationProjection.NonActionable(NonActionableReason.InvalidSteps)
    }
    // This runs only after the count and range check passes, so a wrong step count reports
    // InvalidSteps even when states are also unknown.
    if (!steps.all { it.state in CALIBRATION_STEP_STATES }) {
        return CalibrationProjection.NonActionable(NonActionableReason.UnknownStepState)
    }
    // A null result passes; a present one needs a known state and exactly six source set ids.
    if (
        result != null &&
        (result.state !in CALIBRATION_RESULT_STATES || result.sourceSetIds.size != 6)
    ) {
        return CalibrationProjection.NonActionable(
            if (result.state !in CALIBRATION_RESULT_STATES) {
                NonActionableReason.UnknownResultState
            } else {
                NonActionableReason.InvalidResult
            },
        )
    }
    return CalibrationProjection.Accepted(this)
}
