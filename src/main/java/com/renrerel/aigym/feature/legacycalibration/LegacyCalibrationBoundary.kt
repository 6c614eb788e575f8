/*
 * Declares the calls for reading and changing an athlete's calibration. Each call is scoped by
 * athlete id and generation and may throw ApiException. Start needs only an idempotency key.
 * Complete and discard also name the calibration and carry the revision the caller expects, and
 * discard names the set it affects.
 */
package com.renrerel.aigym.feature.legacycalibration

import com.renrerel.aigym.core.network.ApiException
import com.renrerel.aigym.feature.home.context.CalibrationRead

interface LegacyCalibrationBoundary {
    @Throws(ApiException::class)
    suspend fun active(
        athleteId: String,
        generation: Long,
    ): CalibrationRead?

    @Throws(ApiException::class)
    suspend fun start(
        athleteId: String,
        generation: Long,
        request: LegacyCalibrationStartCreate,
    ): CalibrationRead

    @Throws(ApiException::class)
    suspend fun complete(
        athleteId: String,
        generation: Long,
        calibrationId: String,
        request: LegacyCalibrationRevisionCreate,
    ): CalibrationRead

    @Throws(ApiException::class)
    suspend fun discard(
        athleteId: String,
        generation: Long,
        calibrationId: String,
        setId: String,
        request: LegacyCalibrationRevisionCreate,
    ): CalibrationRead
}
