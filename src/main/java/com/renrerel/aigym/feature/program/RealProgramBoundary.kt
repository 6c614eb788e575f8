/*
 * Implements ProgramBoundary over HttpApiClient by mapping each program and session operation for
 * an athlete to one authenticated HTTP call on a path built by ApiPaths. Request bodies, where
 * present, are serialized with the injected Json and sent as JSON bytes. Responses are decoded
 * with the matching kotlinx serializer. Every call passes the caller's generation as
 * expectedSessionGeneration. Each non-null decoded result then goes through validateProgram,
 * validateControl or requireValid inside validated before it is returned.
 */
package com.renrerel.aigym.feature.program

import com.renrerel.aigym.core.network.ApiPaths
import com.renrerel.aigym.core.network.HttpApiClient
import com.renrerel.aigym.feature.home.model.SoloVbtProgramRead
import com.renrerel.aigym.feature.programcreation.ProgramStartCreate
import kotlinx.serialization.builtins.nullable
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json

/**
 * json defaults to the Json companion's default configuration, so a caller needing other encoding
 * settings must pass its own instance.
 */
class RealProgramBoundary(
    private val client: HttpApiClient,
    private val json: Json = Json,
) : ProgramBoundary {
    /**
     * validateProgram runs in also after decoding, so the program is returned only if that call
     * completes without throwing.
     */
    override suspend fun startProgram(
        athleteId: String,
        generation: Long,
        request: ProgramStartCreate,
    ): SoloVbtProgramRead = validated {
        client.request(
            method = "POST",
            path = ApiPaths.vbtPrograms(athleteId),
            body = json.encodeToString(request).encodeToByteArray(),
            contentType = "application/json",
            authenticated = true,
            expectedSessionGeneration = generation,
            serializer = SoloVbtProgramRead.serializer(),
        ).also { validateProgram(it) }
    }

    /**
     * The request and the check run in two separate validated blocks. A null result skips the also
     * block entirely.
     */
    override suspend fun activeProgram(athleteId: String, generation: Long): SoloVbtProgramRead? =
        validated {
            // The nullable serializer lets a JSON null body decode to null instead of failing, so
            // having no active program is a normal result.
            client.request(
                method = "GET",
                path = ApiPaths.activeVbtProgram(athleteId),
                authenticated = true,
                expectedSessionGeneration = generation,
                serializer = SoloVbtProgramRead.serializer().nullable,
            )
        }?.also {
            // An absent program is allowed; a present one is validated separately.
            validated { validateProgram(it) }
        }

    override suspend fun control(
        athleteId: String,
        generation: Long,
        targetState: String,
        request: ProgramControlCreate,
    ): ProgramControlRead {
        // Any state other than these two throws IllegalArgumentException before a request is sent.
        require(targetState == "PAUSED" || targetState == "ACTIVE")
        // For example, "PAUSED" selects the pause path and "ACTIVE" selects the resume path. Both
        // are posted with the same request body.
        val path = if (targetState == "PAUSED") ApiPaths.pauseVbtProgram(athleteId)
        else ApiPaths.resumeVbtProgram(athleteId)
        // validateControl receives targetState, so the check can compare the response with the
        // state that was asked for, not only with its own content.
        return validated {
            client.request(
                method = "POST",
                path = path,
                body = json.encodeToString(request).encodeToByteArray(),
                contentType = "application/json",
                authenticated = true,
                expectedSessionGeneration = generation,
                serializer = ProgramControlRead.serializer(),
            ).also { validateControl(it, targetState) }
        }
    }

    /**
     * The value returned is whatever requireValid(sessionId) yields. The response is checked
     * against the session id that was requested.
     */
    override suspend fun session(
        athleteId: String,
        generation: Long,
        sessionId: String,
    ): SoloVbtSessionExecutionRead = validated {
        client.request(
            method = "GET",
            path = ApiPaths.currentVbtSession(athleteId, sessionId),
            authenticated = true,
            expectedSessionGeneration = generation,
            serializer = SoloVbtSessionExecutionRead.serializer(),
        ).requireValid(sessionId)
    }

    /**
     * Unlike finishSession, this POST sends no body and no content type. Only the path and the
     * session generation identify the action.
     */
    override suspend fun startSession(
        athleteId: String,
        generation: Long,
        sessionId: String,
    ): SoloVbtSessionExecutionRead = validated {
        client.request(
            method = "POST",
            path = ApiPaths.startCurrentVbtSession(athleteId, sessionId),
            authenticated = true,
            expectedSessionGeneration = generation,
            serializer = SoloVbtSessionExecutionRead.serializer(),
        ).requireValid(sessionId)
    }

    /**
     * finishSession and reopenSession both send a ProgramSessionMutationCreate body. They differ
     * only in path and in the response type they decode.
     */
    override suspend fun finishSession(
        athleteId: String,
        generation: Long,
        sessionId: String,
        request: ProgramSessionMutationCreate,
    ): SoloVbtSessionFinishRead = validated {
        client.request(
            method = "POST",
            path = ApiPaths.finishVbtSession(athleteId, sessionId),
            body = json.encodeToString(request).encodeToByteArray(),
            contentType = "application/json",
            authenticated = true,
            expectedSessionGeneration = generation,
            serializer = SoloVbtSessionFinishRead.serializer(),
        ).requireValid(sessionId)
    }

    /**
     * reopenSession applies the same sessionId check as the other session calls, through
     * requireValid on the reopen response type.
     */
    override suspend fun reopenSession(
        athleteId: String,
        generation: Long,
        sessionId: String,
        request: ProgramSessionMutationCreate,
    ): SoloVbtSessionReopenRead = validated {
        client.request(
            method = "POST",
            path = ApiPaths.reopenVbtSession(athleteId, sessionId),
            body = json.encodeToString(request).encodeToByteArray(),
            contentType = "application/json",
            authenticated = true,
            expectedSessionGeneration = generation,
            serializer = SoloVbtSessionReopenRead.serializer(),
        ).requireValid(sessionId)
    }

    override suspend fun summary(
        athleteId: String,
        generation: Long,
        sessionId: String,
    ): SoloVbtSessionSummaryRead = validated {
        client.request(
            method = "GET",
            path = ApiPaths.vbtSessionSummary(athleteId, sessionId),
            authenticated = true,
            expectedSessionGeneration = generation,
            serializer = SoloVbtSessionSummaryRead.serializer(),
        ).requireValid(sessionId)
    }

    /**
     * Here requireValid takes the original request rather than a session id, so the advance
     * response is checked against what was submitted.
     */
    override suspend fun advanceProgram(
        athleteId: String,
        generation: Long,
        request: ProgramAdvanceCreate,
    ): SoloVbtProgramAdvanceRead = validated {
        client.request(
            method = "POST",
            path = ApiPaths.advanceVbtProgram(athleteId),
            body = json.encodeToString(request).encodeToByteArray(),
            contentType = "application/json",
            authenticated = true,
            expectedSessionGeneration = generation,
            serializer = SoloVbtProgramAdvanceRead.serializer(),
        ).requireValid(request)
    }

    /**
     * This GET carries no body. The recommendation is checked against the sessionId used to build
     * the path.
     */
    override suspend fun weightRecommendation(
        athleteId: String,
        generation: Long,
        sessionId: String,
    ): SoloWeightRecommendationRead = validated {
        client.request(
            method = "GET",
            path = ApiPaths.vbtWeightRecommendation(athleteId, sessionId),
            authenticated = true,
            expectedSessionGeneration = generation,
            serializer = SoloWeightRecommendationRead.serializer(),
        ).requireValid(sessionId)
    }

    /**
     * The path is built from both sessionId and prescriptionId. The returned session execution is
     * checked against sessionId alone.
     */
    override suspend fun overrideLoad(
        athleteId: String,
        generation: Long,
        sessionId: String,
        prescriptionId: String,
        request: SoloVbtPrescriptionLoadOverrideCreate,
    ): SoloVbtSessionExecutionRead = validated {
        client.request(
            method = "POST",
            path = ApiPaths.vbtPrescriptionLoadOverride(athleteId, sessionId, prescriptionId),
            body = json.encodeToString(request).encodeToByteArray(),
            contentType = "application/json",
            authenticated = true,
            expectedSessionGeneration = generation,
            serializer = SoloVbtSessionExecutionRead.serializer(),
        ).requireValid(sessionId)
    }
}
