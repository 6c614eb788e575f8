/*
 * Fakes the calibration backend in memory. It holds one active read plus a map of replies keyed by
 * idempotency key. Start, complete and discard each store their result under the request key, so a
 * repeated key gets the stored reply back. Complete and discard first check the calibration id and
 * revision.
 */
package com.renrerel.aigym.feature.legacycalibration

import com.renrerel.aigym.core.network.ApiError
import com.renrerel.aigym.core.network.ApiException
import com.renrerel.aigym.feature.home.context.CalibrationRead
import com.renrerel.aigym.feature.home.context.CalibrationStepRead
import kotlinx.serialization.json.Json

/** In-memory boundary that serves calibration reads decoded from named fixtures. */
class DemoLegacyCalibrationBoundary(
    scenario: DemoLegacyCalibrationScenario?,
    private val fixtureReader: (String) -> String,
) : LegacyCalibrationBoundary {
    /**
     * Decoding is strict, so a fixture with an unknown key makes decodeFromString throw.
     */
    private val json = Json {
        ignoreUnknownKeys = false
        explicitNulls = true
    }
    private var active: CalibrationRead? = null
    /**
     * One map serves start, complete and discard, so a key first used by one call also answers the
     * other two.
     */
    private val receipts = mutableMapOf<String, CalibrationRead>()

    init {
        // The lowercase constant name picks the fixture: READY loads "ready". With no scenario,
        // active stays null until start runs.
        scenario?.let { active = fixture(it.name.lowercase()) }
    }

    /**
     * Athlete id and generation are ignored, so every caller sees the same state.
     */
    override suspend fun active(athleteId: String, generation: Long): CalibrationRead? = active

    override suspend fun start(
        athleteId: String,
        generation: Long,
        request: LegacyCalibrationStartCreate,
    ): CalibrationRead =
        receipts.getOrPut(request.idempotencyKey) {
            fixture("intro").also {
                active = it
                receipts[request.idempotencyKey] = it
            }
        }

    @Throws(ApiException::class)
    override suspend fun complete(
        athleteId: String,
        generation: Long,
        calibrationId: String,
        request: LegacyCalibrationRevisionCreate,
    ): CalibrationRead =
        receipts[request.idempotencyKey]
            ?: run {
                // Before anything is active, complete fails as NotFound.
                val current = active ?: throw ApiException(ApiError.NotFound(null))
                // Both must match. If the active revision is 3 and the request expects 2, the call
                // gets a 409, unless its key already has a stored reply.
                if (current.id != calibrationId || current.revision != request.expectedRevision) {
                    throw ApiException(ApiError.ClientRejection(409, null))
                }
                fixture("completed").also { active = it }.also {
                    receipts[request.idempotencyKey] = it
                }
            }

    @Throws(ApiException::class)
    override suspend fun discard(
        athleteId: String,
        generation: Long,
        calibrationId: String,
        setId: String,
        request: LegacyCalibrationRevisionCreate,
    ): CalibrationRead =
        receipts[request.idempotencyKey]
            ?: run {
                val current = active ?: throw ApiException(ApiError.NotFound(null))
                if (current.id != calibrationId || current.revision != request.expectedRevision) {
                    throw ApiException(ApiError.ClientRejection(409, null))
                }
                // Discarding bumps the revision by one, for example from 4 to 5, and marks the
                // calibration PENDING. The request must then expect 5.
                current
                    .copy(
                        revision = current.revision + 1,
                        state = "PENDING",
                        steps =
                            current.steps.map {
                                // Only steps whose setId matches become PENDING; all other steps
                                // keep their state.
                                if (it.setId == setId) it.copy(state = "PENDING") else it
                            },
                    ).also {
                        active = it
                        receipts[request.idempotencyKey] = it
                    }
            }

    /**
     * The fixture text comes from fixtureReader and is decoded on each call, so each call returns
     * a newly decoded read.
     */
    private fun fixture(name: String): CalibrationRead =
        json.decodeFromString(
            CalibrationRead.serializer(),
            fixtureReader(name),
        )
}
