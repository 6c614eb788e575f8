/*
 * Implements EquipmentBoundary over HttpApiClient. load GETs the athlete's equipment profile and
 * save PUTs to the same path, both authenticated and checked against the caller's session
 * generation. Errors propagate as ApiException, except a not-found load, which becomes
 * EquipmentLoadResult.Absent.
 */
package com.renrerel.aigym.feature.settings.equipment

import com.renrerel.aigym.core.network.ApiError
import com.renrerel.aigym.core.network.ApiException
import com.renrerel.aigym.core.network.ApiPaths
import com.renrerel.aigym.core.network.HttpApiClient

class RealEquipmentBoundary(
    private val client: HttpApiClient,
) : EquipmentBoundary {
    @Throws(ApiException::class)
    override suspend fun load(athleteId: String, expectedSessionGeneration: Long): EquipmentLoadResult = try {
        EquipmentLoadResult.Profile(
            client.request(
                method = "GET",
                path = ApiPaths.equipment(athleteId),
                authenticated = true,
                expectedSessionGeneration = expectedSessionGeneration,
                serializer = EquipmentProfileRead.serializer(),
            ),
        )
    } catch (apiException: ApiException) {
        // A missing profile is reported as Absent rather than as an error.
        if (apiException.error is ApiError.NotFound) {
            EquipmentLoadResult.Absent
        } else {
            throw apiException
        }
    }

    /**
     * The payload is JSON-encoded with equipmentJson. The reply is decoded as the updated profile,
     * which EquipmentStore adopts as its new base, revision included.
     */
    override suspend fun save(
        athleteId: String,
        payload: EquipmentProfilePut,
        expectedSessionGeneration: Long,
    ): EquipmentProfileRead = client.request(
        method = "PUT",
        path = ApiPaths.equipment(athleteId),
        body = equipmentJson.encodeToString(EquipmentProfilePut.serializer(), payload).encodeToByteArray(),
        contentType = "application/json",
        authenticated = true,
        expectedSessionGeneration = expectedSessionGeneration,
        serializer = EquipmentProfileRead.serializer(),
    )
}
