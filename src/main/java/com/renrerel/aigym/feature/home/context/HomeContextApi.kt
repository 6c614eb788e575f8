package com.renrerel.aigym.feature.home.context

import com.renrerel.aigym.core.network.ApiException

interface HomeContextApi {
    /**
     * Null is a valid result; the demo returns it without a fixture.
     */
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
