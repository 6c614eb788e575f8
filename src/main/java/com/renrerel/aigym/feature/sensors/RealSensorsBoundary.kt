/*
 * Implements the sensors boundary over the authenticated HTTP client. It provides a kit roster
 * fetch, a binding read, and create, swap and replace posts. Every call passes the caller's
 * session generation to the client as expectedSessionGeneration. The three mutations share one
 * post helper, which encodes the body with this class's Json and decodes a SensorBindingRead. A
 * binding read that returns not-found gives NotBound instead of throwing.
 */
package com.renrerel.aigym.feature.sensors

import com.renrerel.aigym.core.network.ApiError
import com.renrerel.aigym.core.network.ApiException
import com.renrerel.aigym.core.network.ApiPaths
import com.renrerel.aigym.core.network.HttpApiClient
import com.renrerel.aigym.feature.home.context.SensorBindingRead
import com.renrerel.aigym.feature.home.context.SensorBindingResult
import kotlinx.serialization.KSerializer
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.json.Json

class RealSensorsBoundary(
    private val client: HttpApiClient,
    private val json: Json = Json { explicitNulls = true },
) : SensorsBoundary {
    // Archived kits are included, and onEach runs requireValid on every kit before the list is
    // returned.
    override suspend fun roster(generation: Long): List<SensorKit> =
        client.request(
            method = "GET",
            path = "/api/v1/sensor-kits",
            authenticated = true,
            query = mapOf("include_archived" to "true"),
            expectedSessionGeneration = generation,
            serializer = ListSerializer(SensorKit.serializer()),
        ).onEach { it.requireValid() }

    override suspend fun binding(athleteId: String, generation: Long): SensorBindingResult =
        try {
            SensorBindingResult.Bound(
                client.request(
                    method = "GET",
                    path = ApiPaths.sensorBinding(athleteId),
                    authenticated = true,
                    expectedSessionGeneration = generation,
                    serializer = SensorBindingRead.serializer(),
                ),
            )
        } catch (error: ApiException) {
            // Only NotFound maps to NotBound; other API errors are rethrown and other exceptions
            // are not caught.
            if (error.error is ApiError.NotFound) {
                SensorBindingResult.NotBound
            } else {
                throw error
            }
        }

    override suspend fun create(
        athleteId: String,
        request: SensorBindingCreate,
        generation: Long,
    ): SensorBindingRead =
        post(ApiPaths.sensorBinding(athleteId), request, SensorBindingCreate.serializer(), generation)

    override suspend fun swap(
        athleteId: String,
        request: SensorBindingMutation,
        generation: Long,
    ): SensorBindingRead =
        post(ApiPaths.swapSensorBinding(athleteId), request, SensorBindingMutation.serializer(), generation)

    override suspend fun replace(
        athleteId: String,
        request: SensorBindingReplace,
        generation: Long,
    ): SensorBindingRead =
        post(ApiPaths.replaceSensorBinding(athleteId), request, SensorBindingReplace.serializer(), generation)

    private suspend fun <T> post(
        path: String,
        body: T,
        serializer: KSerializer<T>,
        generation: Long,
    ): SensorBindingRead =
        client.request(
            method = "POST",
            path = path,
            body = json.encodeToString(serializer, body).encodeToByteArray(),
            contentType = "application/json",
            authenticated = true,
            expectedSessionGeneration = generation,
            serializer = SensorBindingRead.serializer(),
        )
}
