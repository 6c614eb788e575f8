/*
 * Fetches the same two reads over HTTP through HttpApiClient. Each call is a GET whose body is
 * decoded with the model's serializer.
 */
package com.renrerel.aigym.feature.home.data

import com.renrerel.aigym.core.network.ApiPaths
import com.renrerel.aigym.core.network.HttpApiClient
import com.renrerel.aigym.feature.home.model.SoloCapabilitiesRead
import com.renrerel.aigym.feature.home.model.SoloVbtDashboardRead

class RealHomeApi(
    private val client: HttpApiClient,
) : HomeApi {
    /**
     * Capabilities are requested without authentication, so this call needs no signed-in athlete.
     */
    override suspend fun capabilities(): SoloCapabilitiesRead = client.request(
        method = "GET",
        path = "/api/v1/solo/capabilities",
        authenticated = false,
        serializer = SoloCapabilitiesRead.serializer(),
    )

    /**
     * This call is authenticated and passes expectedSessionGeneration through to client.request,
     * which decides how a stale generation is handled.
     */
    override suspend fun dashboard(
        athleteId: String,
        expectedSessionGeneration: Long,
    ): SoloVbtDashboardRead = client.request(
        method = "GET",
        path = ApiPaths.soloVbtDashboard(athleteId),
        authenticated = true,
        expectedSessionGeneration = expectedSessionGeneration,
        serializer = SoloVbtDashboardRead.serializer(),
    )
}
