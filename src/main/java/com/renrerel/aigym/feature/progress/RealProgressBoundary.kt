/*
 * Fetches an athlete's strength progress with an authenticated GET and validates the decoded body
 * before returning it.
 */
package com.renrerel.aigym.feature.progress

import com.renrerel.aigym.core.network.ApiPaths
import com.renrerel.aigym.core.network.HttpApiClient
import com.renrerel.aigym.feature.home.model.SoloVbtStrengthProgressRead

class RealProgressBoundary(private val client: HttpApiClient) : ProgressBoundary {
    /**
     * The session generation is passed on to the client together with the serializer used to
     * decode the response.
     */
    override suspend fun load(athleteId: String, expectedSessionGeneration: Long): SoloVbtStrengthProgressRead =
        client.request("GET", ApiPaths.vbtProgress(athleteId), authenticated = true, expectedSessionGeneration = expectedSessionGeneration, serializer = SoloVbtStrengthProgressRead.serializer()).requireValidStrengthProgress()
}
