/*
 * Sends an assessment over HTTP. It checks the request, encodes it as JSON and POSTs it with
 * authentication to the prescription's assessment path. It then checks the decoded response
 * against the session, prescription and source set.
 */
package com.renrerel.aigym.feature.program

import com.renrerel.aigym.core.network.ApiPaths
import com.renrerel.aigym.core.network.HttpApiClient
import kotlinx.serialization.json.Json

class RealProgramAssessmentBoundary(
    private val client: HttpApiClient,
    private val json: Json = Json.Default,
) : ProgramAssessmentBoundary {
    /**
     * The whole body runs inside validated, and expectedSessionGeneration is passed unchanged to
     * the client request.
     */
    override suspend fun assess(
        athleteId: String,
        sessionId: String,
        prescriptionId: String,
        request: ProgramAssessmentCreate,
        expectedSessionGeneration: Long,
    ): SoloVbtSetAssessmentRead = validated {
        // The request is checked first, before the path is built or anything is encoded or sent.
        request.requireValid()
        val path = ApiPaths.assessVbtPrescription(athleteId, sessionId, prescriptionId)
        val body = json.encodeToString(ProgramAssessmentCreate.serializer(), request).encodeToByteArray()
        client.request(
            method = "POST",
            path = path,
            body = body,
            contentType = "application/json",
            authenticated = true,
            expectedSessionGeneration = expectedSessionGeneration,
            serializer = SoloVbtSetAssessmentRead.serializer(),
        ).requireValid(sessionId, prescriptionId, request.sourceSetId)
    }
}
