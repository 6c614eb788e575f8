/*
 * Sends a solo VBT session's execution calls to the server through HttpApiClient: one
 * authenticated GET reads the current session, and three authenticated POSTs send a manual
 * decision, a set discard and a load override. Every call passes the caller's generation as
 * expectedSessionGeneration, decodes the reply with its own serializer, checks it with
 * requireValid against the requested ids, and runs inside validatedExecution.
 */
package com.renrerel.aigym.feature.program

import com.renrerel.aigym.core.network.ApiPaths
import com.renrerel.aigym.core.network.HttpApiClient
import kotlinx.serialization.json.Json

/**
 * json defaults to the default Json instance and only encodes request bodies; replies are decoded
 * by the client with the serializer passed in.
 */
class RealProgramExecutionBoundary(
    private val client: HttpApiClient,
    private val json: Json = Json,
) : ProgramExecutionBoundary {
    override suspend fun current(
        athleteId: String,
        generation: Long,
        sessionId: String,
    ): SoloVbtSessionExecutionRead = validatedExecution {
        val result = client.request(
            method = "GET",
            path = ApiPaths.currentVbtSession(athleteId, sessionId),
            authenticated = true,
            expectedSessionGeneration = generation,
            serializer = SoloVbtSessionExecutionRead.serializer(),
        )
        // The returned read is checked against sessionId before it reaches the caller.
        result.requireValid(sessionId)
    }

    override suspend fun manual(
        athleteId: String,
        generation: Long,
        sessionId: String,
        prescriptionId: String,
        request: ProgramManualDecisionCreate,
    ): ProgramManualDecisionRead = validatedExecution {
        val result = client.request(
            method = "POST",
            path = ApiPaths.manualVbtPrescription(athleteId, sessionId, prescriptionId),
            body = json.encodeToString(ProgramManualDecisionCreate.serializer(), request).encodeToByteArray(),
            contentType = "application/json",
            authenticated = true,
            expectedSessionGeneration = generation,
            serializer = ProgramManualDecisionRead.serializer(),
        )
        // This reply is checked against both the session id and the prescription id from the path.
        result.requireValid(sessionId, prescriptionId)
    }

    override suspend fun discard(
        athleteId: String,
        generation: Long,
        sessionId: String,
        setId: String,
        request: ProgramDiscardCreate,
    ) {
        validatedExecution {
            val result = client.request(
                method = "POST",
                path = ApiPaths.discardVbtSessionSet(athleteId, sessionId, setId),
                body = json.encodeToString(ProgramDiscardCreate.serializer(), request).encodeToByteArray(),
                contentType = "application/json",
                authenticated = true,
                expectedSessionGeneration = generation,
                serializer = ProgramLegacyDiscardAck.serializer(),
            )
            // The acknowledgement is checked but not returned, so discard gives its callers no
            // result.
            result.requireValid(sessionId)
        }
    }

    override suspend fun overrideLoad(
        athleteId: String,
        generation: Long,
        sessionId: String,
        prescriptionId: String,
        request: SoloVbtPrescriptionLoadOverrideCreate,
    ): SoloVbtSessionExecutionRead = validatedExecution {
        val result = client.request(
            method = "POST",
            path = ApiPaths.vbtPrescriptionLoadOverride(athleteId, sessionId, prescriptionId),
            body = json.encodeToString(SoloVbtPrescriptionLoadOverrideCreate.serializer(), request).encodeToByteArray(),
            contentType = "application/json",
            authenticated = true,
            expectedSessionGeneration = generation,
            serializer = SoloVbtSessionExecutionRead.serializer(),
        )
        // The override replies with the whole session read, not only the changed prescription.
        result.requireValid(sessionId)
    }
}
