/*
 * Implements the legacy calibration boundary over an authenticated HTTP client. A GET reads the
 * athlete's active calibration, and three POSTs start a calibration, complete it, or discard one
 * set, each JSON-encoding its request with the injected Json. Every call passes the session
 * generation as expectedSessionGeneration and runs through validated, which turns an
 * IllegalArgumentException from decoding into an ApiException carrying InvalidResponse.
 */
package com.renrerel.aigym.feature.legacycalibration

import com.renrerel.aigym.core.network.ApiError
import com.renrerel.aigym.core.network.ApiException
import com.renrerel.aigym.core.network.ApiPaths
import com.renrerel.aigym.core.network.HttpApiClient
import com.renrerel.aigym.feature.home.context.CalibrationRead
import kotlinx.serialization.builtins.nullable
import kotlinx.serialization.json.Json

/**
 * The json parameter defaults to the library's default Json instance and only encodes request
 * bodies, while the client decodes responses with the serializers passed to it.
 */
internal class RealLegacyCalibrationBoundary(
    private val client: HttpApiClient,
    private val json: Json = Json,
) : LegacyCalibrationBoundary {
    /**
     * The nullable serializer lets a JSON null response decode to a null result instead of
     * failing.
     */
    override suspend fun active(athleteId: String, generation: Long): CalibrationRead? =
        validated {
            client.request<CalibrationRead?>(
                method = "GET",
                path = ApiPaths.activeVbtCalibration(athleteId),
                authenticated = true,
                expectedSessionGeneration = generation,
                serializer = CalibrationRead.serializer().nullable,
            )
        }

    override suspend fun start(
        athleteId: String,
        generation: Long,
        request: LegacyCalibrationStartCreate,
    ): CalibrationRead = post(
        path = ApiPaths.vbtCalibrations(athleteId),
        generation = generation,
        body = json.encodeToString(request),
    )

    override suspend fun complete(
        athleteId: String,
        generation: Long,
        calibrationId: String,
        request: LegacyCalibrationRevisionCreate,
    ): CalibrationRead = post(
        path = ApiPaths.completeVbtCalibration(athleteId, calibrationId),
        generation = generation,
        body = json.encodeToString(request),
    )

    override suspend fun discard(
        athleteId: String,
        generation: Long,
        calibrationId: String,
        setId: String,
        request: LegacyCalibrationRevisionCreate,
    ): CalibrationRead = post(
        path = ApiPaths.discardVbtCalibrationSet(athleteId, calibrationId, setId),
        generation = generation,
        body = json.encodeToString(request),
    )

    /**
     * Shared by start, complete and discard: it sends the already encoded JSON string as UTF-8
     * bytes with a JSON content type and expects a non-null CalibrationRead.
     */
    private suspend fun post(
        path: String,
        generation: Long,
        body: String,
    ): CalibrationRead = validated {
        client.request<CalibrationRead>(
            method = "POST",
            path = path,
            body = body.encodeToByteArray(),
            contentType = "application/json",
            authenticated = true,
            expectedSessionGeneration = generation,
            serializer = CalibrationRead.serializer(),
        )
    }

    // Malformed response payloads surface as IllegalArgumentException during decoding.
    private suspend fun <T> validated(block: suspend () -> T): T =
        try {
            // Only IllegalArgumentException is caught, so any other exception from block
            // propagates unchanged.
            block()
        } catch (_: IllegalArgumentException) {
            throw ApiException(ApiError.InvalidResponse(null))
        }
}
