/*
 * Fetches athletes with an authenticated GET, sending includeArchived as the include_archived
 * query text "true" or "false". It passes the expected session generation on to HttpApiClient and
 * decodes the response as a list of AthleteRead.
 */
package com.renrerel.aigym.core.athlete

import com.renrerel.aigym.core.network.AthleteRead
import com.renrerel.aigym.core.network.HttpApiClient
import kotlinx.serialization.builtins.ListSerializer

class RealAthleteApi(private val client: HttpApiClient) : AthleteGateway {
    override suspend fun list(
        expectedSessionGeneration: Long,
        includeArchived: Boolean,
    ): List<AthleteRead> = client.request(
        method = "GET",
        path = "/api/v1/athletes",
        authenticated = true,
        query = mapOf("include_archived" to includeArchived.toString()),
        expectedSessionGeneration = expectedSessionGeneration,
        serializer = ListSerializer(AthleteRead.serializer()),
    )
}
