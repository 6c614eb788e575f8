/*
 * Implements the measurement boundary over HTTP. Each session method sends one authenticated
 * request to an athlete-scoped measurement path, decodes the reply with the matching serializer
 * and passes it through requireValid with the athlete id. Every call hands the caller's
 * expectedSessionGeneration to the client unchanged. Bench analysis is not requested here; it is
 * forwarded to a history boundary built over the same client.
 */
package com.renrerel.aigym.feature.measurement

import com.renrerel.aigym.core.network.ApiPaths
import com.renrerel.aigym.core.network.HttpApiClient
import com.renrerel.aigym.feature.history.BenchAnalysisRead
import com.renrerel.aigym.feature.history.RealHistoryBoundary
import kotlinx.serialization.json.Json

class RealMeasurementBoundary(
    private val client: HttpApiClient,
    private val json: Json = Json,
) : MeasurementBoundary {
    /**
     * Built from this boundary's own client, so bench reads go through the same HTTP client as the
     * session calls.
     */
    private val history = RealHistoryBoundary(client)

    /**
     * Page size is fixed at 20, and the page number is sent exactly as given, with no range check
     * here.
     */
    override suspend fun page(athleteId: String, page: Int, expectedSessionGeneration: Long): MeasurementSessionPageRead =
        client.request(
            method = "GET",
            path = ApiPaths.measurementSessions(athleteId),
            query = mapOf("page" to page.toString(), "page_size" to "20"),
            authenticated = true,
            expectedSessionGeneration = expectedSessionGeneration,
            serializer = MeasurementSessionPageRead.serializer(),
        ).requireValid(athleteId)

    /**
     * The create body is JSON-encoded with the injected Json instance and sent as UTF-8 bytes.
     */
    override suspend fun create(
        athleteId: String,
        request: MeasurementSessionCreate,
        expectedSessionGeneration: Long,
    ): MeasurementSessionRead =
        client.request(
            method = "POST",
            path = ApiPaths.measurementSessions(athleteId),
            body = json.encodeToString(MeasurementSessionCreate.serializer(), request).encodeToByteArray(),
            contentType = "application/json",
            authenticated = true,
            expectedSessionGeneration = expectedSessionGeneration,
            serializer = MeasurementSessionRead.serializer(),
        ).requireValid(athleteId)

    /**
     * After requireValid, a reply whose id differs from the requested sessionId fails with
     * IllegalArgumentException.
     */
    override suspend fun detail(athleteId: String, sessionId: String, expectedSessionGeneration: Long): MeasurementSessionRead =
        client.request(
            method = "GET",
            path = ApiPaths.measurementSession(athleteId, sessionId),
            authenticated = true,
            expectedSessionGeneration = expectedSessionGeneration,
            serializer = MeasurementSessionRead.serializer(),
        ).requireValid(athleteId).also { require(it.id == sessionId) }

    /**
     * Finish posts with no body and checks the returned id in the same way as detail.
     */
    override suspend fun finish(athleteId: String, sessionId: String, expectedSessionGeneration: Long): MeasurementSessionRead =
        client.request(
            method = "POST",
            path = ApiPaths.finishMeasurementSession(athleteId, sessionId),
            authenticated = true,
            expectedSessionGeneration = expectedSessionGeneration,
            serializer = MeasurementSessionRead.serializer(),
        ).requireValid(athleteId).also { require(it.id == sessionId) }

    override suspend fun bench(athleteId: String, setId: String, expectedSessionGeneration: Long): BenchAnalysisRead =
        history.bench(athleteId, setId, expectedSessionGeneration)
}
