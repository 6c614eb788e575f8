/*
 * Implements GoalBoundary over HttpApiClient. Loading fetches capabilities, then the athlete's
 * dashboard, through HomeApi and merges them with goalLoadFrom. Restarting checks the request,
 * POSTs it as JSON to the athlete's restart path with authentication and the expected session
 * generation, then checks the decoded reply against the requested goal. Both methods turn an
 * IllegalArgumentException from their block into ApiException(InvalidResponse(null)).
 */
package com.renrerel.aigym.feature.goal

import com.renrerel.aigym.core.network.ApiError
import com.renrerel.aigym.core.network.ApiException
import com.renrerel.aigym.core.network.ApiPaths
import com.renrerel.aigym.core.network.HttpApiClient
import com.renrerel.aigym.feature.home.data.HomeApi
import com.renrerel.aigym.feature.home.data.RealHomeApi
import kotlinx.serialization.json.Json

class RealGoalBoundary(
    private val client: HttpApiClient,
    private val home: HomeApi = RealHomeApi(client),
) : GoalBoundary {

    override suspend fun load(
        athleteId: String,
        expectedSessionGeneration: Long,
    ): GoalLoad {
        try {
            // The calls run in sequence, so the dashboard is requested only after capabilities
            // return.
            val capabilities = home.capabilities()
            val dashboard = home.dashboard(
                athleteId = athleteId,
                expectedSessionGeneration = expectedSessionGeneration,
            )
            return goalLoadFrom(capabilities = capabilities, dashboard = dashboard)
        } catch (exception: IllegalArgumentException) {
            // Only IllegalArgumentException is mapped, and its cause is dropped; other exceptions
            // propagate unchanged.
            throw ApiException(ApiError.InvalidResponse(null))
        }
    }

    override suspend fun restart(
        athleteId: String,
        request: GoalRestartRequest,
        expectedSessionGeneration: Long,
    ): GoalRestartRead {
        try {
            // Runs before the network call, so an invalid request is never sent and is reported as
            // InvalidResponse.
            request.requireValid()
            return client.request(
                method = "POST",
                path = ApiPaths.restartGoal(athleteId),
                body = json.encodeToString(GoalRestartRequest.serializer(), request)
                    .encodeToByteArray(),
                contentType = JSON,
                authenticated = true,
                expectedSessionGeneration = expectedSessionGeneration,
                serializer = GoalRestartRead.serializer(),
            ).requireValid(request.goal)
        } catch (exception: IllegalArgumentException) {
            throw ApiException(ApiError.InvalidResponse(null))
        }
    }

    private companion object {
        const val JSON = "application/json; charset=utf-8"
        val json = Json {
            // Null properties are written as JSON null rather than left out of the body.
            explicitNulls = true
        }
    }
}
