/*
 * Lists the actions the direct calibration screen can request: load, preview from inputs, start a
 * run, and complete or discard a run identified by id.
 */
package com.renrerel.aigym.feature.directcalibration

/** MVI intents. */
sealed interface DirectCalibrationIntent {
    data object Load : DirectCalibrationIntent
    data class Preview(val inputs: DirectCalibrationInputs) : DirectCalibrationIntent
    data class Start(val request: DirectCalibrationStartCreate) : DirectCalibrationIntent
    data class Complete(val runId: String, val request: DirectCalibrationRevisionCreate) : DirectCalibrationIntent
    data class Discard(val runId: String, val request: DirectCalibrationRevisionCreate) : DirectCalibrationIntent
}
