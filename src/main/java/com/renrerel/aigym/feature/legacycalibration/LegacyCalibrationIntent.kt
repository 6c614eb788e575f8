/*
 * Lists the requests a calibration screen can make: load, start a calibration or a program,
 * complete, or discard one set. Complete and Discard carry the calibration id and a revision
 * request, matching the boundary's complete and discard arguments.
 */
package com.renrerel.aigym.feature.legacycalibration

import com.renrerel.aigym.feature.programcreation.ProgramStartCreate

/** One typed transition request from the bounded calibration surface. */
sealed interface LegacyCalibrationIntent {
    data object Load : LegacyCalibrationIntent

    data class Start(val request: LegacyCalibrationStartCreate) : LegacyCalibrationIntent

    data class ProgramStart(val request: ProgramStartCreate) : LegacyCalibrationIntent

    data class Complete(
        val calibrationId: String,
        val request: LegacyCalibrationRevisionCreate,
    ) : LegacyCalibrationIntent

    /**
     * Discard identifies the set by id and also carries its ordinal.
     */
    data class Discard(
        val calibrationId: String,
        val setId: String,
        val ordinal: Int,
        val request: LegacyCalibrationRevisionCreate,
    ) : LegacyCalibrationIntent
}
