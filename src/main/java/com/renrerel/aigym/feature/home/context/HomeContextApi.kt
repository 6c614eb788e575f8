/*
 * Declares the calls that load an athlete's active calibration and sensor binding, plus how
 * binding errors map to results.
 */
package com.renrerel.aigym.feature.home.context

import com.renrerel.aigym.core.network.ApiError
import com.renrerel.aigym.core.network.ApiException

interface HomeContextApi {
    suspend fun activeCalibration(
        athleteId: String,
        expectedSessionGeneration: Long,
    ): CalibrationRead?

    @Throws(ApiException::class)
    suspend fun sensorBinding(
        athleteId: String,
        expectedSessionGeneration: Long,
    ): SensorBindingResult
}

/**
 * Turns NotFound into NotBound; any other error is rethrown unchanged.
 */
@Throws(ApiException::class)
internal fun bindingResultFor(error: ApiException): SensorBindingResult =
    when (error.error) {
        is ApiError.NotFound -> SensorBindingResult.NotBound
        else -> throw error
    }
