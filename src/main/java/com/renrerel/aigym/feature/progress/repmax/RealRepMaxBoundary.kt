/*
 * Carries the rep-max attempt workflow over HttpApiClient: start creates an attempt, review reads
 * one, and confirm and discard act on an existing attempt. Every request body is checked with
 * requireValid and JSON-encoded with repMaxJson before sending. Every response is checked with
 * requireValid too, and the three attempt-specific calls pass the requested attemptId into that
 * check. All calls are authenticated and pass expectedSessionGeneration through to the client
 * unchanged.
 */
package com.renrerel.aigym.feature.progress.repmax

import com.renrerel.aigym.core.network.ApiPaths
import com.renrerel.aigym.core.network.HttpApiClient

internal class RealRepMaxBoundary(
    private val client: HttpApiClient,
) : RepMaxBoundary {
    override suspend fun start(
        athleteId: String,
        request: RepMaxAttemptStartCreate,
        expectedSessionGeneration: Long,
    ): RepMaxAttemptRead {
        // Validation runs before encoding, so the client never receives a body that failed this
        // check.
        request.requireValid()
        return client.request(
            method = "POST",
            path = ApiPaths.repMaxAttempts(athleteId),
            body = repMaxJson.encodeToString(RepMaxAttemptStartCreate.serializer(), request).encodeToByteArray(),
            contentType = "application/json",
            authenticated = true,
            expectedSessionGeneration = expectedSessionGeneration,
            serializer = RepMaxAttemptRead.serializer(),
        ).requireValid()
    }

    /**
     * The GET sends no body but still declares a JSON content type, and the returned attempt is
     * checked against the requested attemptId.
     */
    override suspend fun review(athleteId: String, attemptId: String, expectedSessionGeneration: Long): RepMaxAttemptRead =
        client.request(
        method = "GET",
        path = ApiPaths.repMaxAttempt(athleteId, attemptId),
        contentType = "application/json",
        authenticated = true,
        expectedSessionGeneration = expectedSessionGeneration,
        serializer = RepMaxAttemptRead.serializer(),
    ).requireValid(attemptId)

    /**
     * Unlike the other calls, confirm returns RepMaxAttemptConfirmRead rather than the attempt
     * itself.
     */
    override suspend fun confirm(
        athleteId: String,
        attemptId: String,
        request: RepMaxAttemptConfirmCreate,
        expectedSessionGeneration: Long,
    ): RepMaxAttemptConfirmRead {
        request.requireValid()
        return client.request(
            method = "POST",
            path = ApiPaths.confirmRepMaxAttempt(athleteId, attemptId),
            body = repMaxJson.encodeToString(RepMaxAttemptConfirmCreate.serializer(), request).encodeToByteArray(),
            contentType = "application/json",
            authenticated = true,
            expectedSessionGeneration = expectedSessionGeneration,
            serializer = RepMaxAttemptConfirmRead.serializer(),
        ).requireValid(attemptId)
    }

    /**
     * The discard response is read as a RepMaxAttemptRead.
     */
    override suspend fun discard(
        athleteId: String,
        attemptId: String,
        request: RepMaxAttemptDiscardCreate,
        expectedSessionGeneration: Long,
    ): RepMaxAttemptRead {
        request.requireValid()
        return client.request(
            method = "POST",
            path = ApiPaths.discardRepMaxAttempt(athleteId, attemptId),
            body = repMaxJson.encodeToString(RepMaxAttemptDiscardCreate.serializer(), request).encodeToByteArray(),
            contentType = "application/json",
            authenticated = true,
            expectedSessionGeneration = expectedSessionGeneration,
            serializer = RepMaxAttemptRead.serializer(),
        ).requireValid(attemptId)
    }
}
