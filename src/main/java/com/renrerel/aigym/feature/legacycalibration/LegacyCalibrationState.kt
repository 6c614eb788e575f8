/*
 * Models each state of a calibration flow as a closed set of immutable variants, so a `when` over
 * the state must handle every one. Each variant exposes a scope, and only Unconfigured reports
 * none. Loading and Failed may also keep a calibration that was read earlier.
 */
package com.renrerel.aigym.feature.legacycalibration

import com.renrerel.aigym.feature.home.context.CalibrationRead
import com.renrerel.aigym.feature.home.context.CalibrationStepRead
import com.renrerel.aigym.feature.home.model.SoloVbtProgramRead
import com.renrerel.aigym.feature.program.ProgramFailure

internal sealed interface LegacyCalibrationState {
    data object Unconfigured : LegacyCalibrationState {
        /**
         * A null scope marks the flow as not yet tied to a scope, since every other variant
         * requires a non-null one.
         */
        override val scope: LegacyCalibrationScope? = null
    }

    val scope: LegacyCalibrationScope?

    data class StartForm(override val scope: LegacyCalibrationScope) : LegacyCalibrationState
    /**
     * retained is null when no earlier calibration is kept, and kind tells the loading cases
     * apart.
     */
    data class Loading(
        override val scope: LegacyCalibrationScope,
        val retained: CalibrationRead?,
        val kind: LegacyCalibrationLoading,
    ) : LegacyCalibrationState

    data class Intro(override val scope: LegacyCalibrationScope, val calibration: CalibrationRead) : LegacyCalibrationState
    data class Step(
        override val scope: LegacyCalibrationScope,
        val calibration: CalibrationRead,
        val step: CalibrationStepRead,
    ) : LegacyCalibrationState

    /**
     * Carries the same fields as Step, so only the variant itself separates a rejected step from
     * an active one.
     */
    data class Rejected(
        override val scope: LegacyCalibrationScope,
        val calibration: CalibrationRead,
        val step: CalibrationStepRead,
    ) : LegacyCalibrationState

    /**
     * Holds the intent that failed and a retry value next to the error and its message, along with
     * any retained calibration.
     */
    data class Failed(
        override val scope: LegacyCalibrationScope,
        val retained: CalibrationRead?,
        val intent: LegacyCalibrationIntent,
        val error: ProgramFailure,
        val retry: LegacyCalibrationRetry,
        val message: String,
    ) : LegacyCalibrationState

    data class Completed(override val scope: LegacyCalibrationScope, val calibration: CalibrationRead) : LegacyCalibrationState
    /**
     * Holds a program rather than a calibration, unlike Completed.
     */
    data class Created(override val scope: LegacyCalibrationScope, val program: SoloVbtProgramRead) : LegacyCalibrationState
}
