/*
 * Declares the calibration calls, each scoped by athlete id and generation: preview, start, read
 * the active run, then complete it or discard its last set by run id.
 */
package com.renrerel.aigym.feature.directcalibration

interface DirectCalibrationBoundary {
    suspend fun preview(
        athleteId: String,
        generation: Long,
        request: DirectCalibrationPreviewCreate,
    ): DirectCalibrationRead

    suspend fun start(
        athleteId: String,
        generation: Long,
        request: DirectCalibrationStartCreate,
    ): DirectCalibrationRead

    /**
     * Returns null when no run is in progress.
     */
    suspend fun active(athleteId: String, generation: Long): DirectCalibrationRead?

    suspend fun complete(
        athleteId: String,
        generation: Long,
        runId: String,
        request: DirectCalibrationRevisionCreate,
    ): DirectCalibrationRead

    suspend fun discardLastSet(
        athleteId: String,
        generation: Long,
        runId: String,
        request: DirectCalibrationRevisionCreate,
    ): DirectCalibrationRead
}
