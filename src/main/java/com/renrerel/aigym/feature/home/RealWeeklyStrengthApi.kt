/*
 * Loads an athlete's weekly strength summary with an authenticated GET, passing the caller's
 * session generation to the client as the expected one, and decodes the body as
 * WeeklyStrengthRead.
 */
package com.renrerel.aigym.feature.home

import com.renrerel.aigym.core.network.ApiPaths
import com.renrerel.aigym.core.network.HttpApiClient

internal class RealWeeklyStrengthApi(private val client: HttpApiClient) : WeeklyStrengthApi {
    override suspend fun get(athleteId: String, generation: Long): WeeklyStrengthRead = client.request(
        method = "GET",
        path = ApiPaths.vbtWeeklyStrength(athleteId),
        expectedSessionGeneration = generation,
        serializer = WeeklyStrengthRead.serializer(),
        authenticated = true,
    )
}
