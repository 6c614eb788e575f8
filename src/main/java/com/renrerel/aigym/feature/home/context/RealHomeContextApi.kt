/*
 * Fetches an athlete's active VBT calibration and sensor binding through the shared HTTP client.
 * Both reads are authenticated GET requests, and each passes along the caller's expected session
 * generation. A successful binding response is wrapped as Bound, while any ApiException is handed
 * to bindingResultFor to pick the result.
 */
package com.renrerel.aigym.feature.home.context

import com.renrerel.aigym.core.network.ApiException
import com.renrerel.aigym.core.network.ApiPaths
import com.renrerel.aigym.core.network.HttpApiClient
import kotlinx.serialization.builtins.nullable

class RealHomeContextApi(private val client: HttpApiClient) : HomeContextApi {
    /**
     * A JSON null body decodes to null through the nullable serializer; an ApiException is not
     * caught here and reaches the caller.
     */
    override suspend fun activeCalibration(
        athleteId: String,
        expectedSessionGeneration: Long,
    ): CalibrationRead? =
        client.request(
            method = "GET",
            path = ApiPaths.activeVbtCalibration(athleteId),
            authenticated = true,
            expectedSessionGeneration = expectedSessionGeneration,
            serializer = CalibrationRead.serializer().nullable,
        )

    override suspend fun sensorBinding(
        athleteId: String,
        expectedSessionGeneration: Long,
    ): SensorBindingResult = try {
        SensorBindingResult.Bound(
            client.request(
                method = "GET",
                path = ApiPaths.sensorBinding(athleteId),
                authenticated = true,
                expectedSessionGeneration = expectedSessionGeneration,
                serializer = SensorBindingRead.serializer(),
            ),
        )
    } catch (error: ApiException) {
        // Only ApiException is caught; any other failure propagates unchanged.
        bindingResultFor(error)
    }
}
