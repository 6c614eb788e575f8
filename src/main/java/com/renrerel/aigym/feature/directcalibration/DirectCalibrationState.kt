/*
 * Models the direct calibration flow as a closed set of states, so a when over them can be checked
 * exhaustively; every state but Unconfigured carries its ProgramScope.
 */
package com.renrerel.aigym.feature.directcalibration

import com.renrerel.aigym.feature.program.ProgramFailure
import com.renrerel.aigym.feature.program.ProgramScope

/** States of the direct calibration flow. */
sealed interface DirectCalibrationState {
    data object Unconfigured : DirectCalibrationState

    data class Setup(
        val scope: ProgramScope,
        val inputs: DirectCalibrationInputs,
        val preview: DirectCalibrationRead? = null,
    ) : DirectCalibrationState

    /**
     * retained holds a read kept while loading and may be null.
     */
    data class Loading(
        val scope: ProgramScope,
        val retained: DirectCalibrationRead?,
    ) : DirectCalibrationState

    data class Active(
        val scope: ProgramScope,
        val run: DirectCalibrationRead,
    ) : DirectCalibrationState

    data class Completed(
        val scope: ProgramScope,
        val run: DirectCalibrationRead,
    ) : DirectCalibrationState

    /**
     * Pairs the error with the intent that produced it and any retained read.
     */
    data class Failed(
        val scope: ProgramScope,
        val retained: DirectCalibrationRead?,
        val intent: DirectCalibrationIntent,
        val error: ProgramFailure,
        val refreshRequired: Boolean,
    ) : DirectCalibrationState
}
