/*
 * Serves measurement sessions from memory for a demo scope, with each public call first checked
 * against the scope's athlete and generation. Creating a session is idempotent by client session
 * id, paging sorts sessions newest first, and finishing marks a session completed. Visual-fixture
 * mode seeds one active session from an asset, and appendVisualFixtureSet adds sets to it. Bench
 * analyses stored with those sets are returned by bench ahead of the shared asset analysis.
 */
package com.renrerel.aigym.feature.measurement

import com.renrerel.aigym.feature.history.BenchAnalysisRead
import com.renrerel.aigym.feature.history.requireValid
import java.time.Instant
import java.util.UUID
import kotlinx.serialization.json.Json

class DemoMeasurementBoundary(
    private val scope: MeasurementScope,
    private val readAsset: (String) -> String,
    visualFixtures: Boolean = false,
) : MeasurementBoundary {

    /**
     * Sessions keyed by session id; page sorts them again, so insertion order does not affect
     * results.
     */
    private val sessions = LinkedHashMap<String, MeasurementSessionRead>()
    /**
     * Maps a client session id to the session id, which lets a repeated create return the stored
     * session.
     */
    private val byClientId = LinkedHashMap<String, String>()
    /**
     * Filled only by appendVisualFixtureSet, keyed by set id.
     */
    private val visualFixtureAnalyses = LinkedHashMap<String, BenchAnalysisRead>()

    init {
        require(scope.isDemo) { "demo boundary requires a demo scope" }
        // The seeded session's athleteId is overwritten with the scope's, so validation against
        // the scope athlete can pass whatever id the asset holds.
        if (visualFixtures) {
            val session = demoJson.decodeFromString(
                MeasurementSessionRead.serializer(),
                readAsset("measurement/measurement-session-active"),
            ).copy(
                athleteId = scope.athleteId,
            ).requireValid(scope.athleteId)
            sessions[session.id] = session
            byClientId[session.clientSessionId] = session.id
        }
    }

    override suspend fun page(
        athleteId: String,
        pageNumber: Int,
        expectedSessionGeneration: Long,
    ): MeasurementSessionPageRead {
        requireScope(athleteId, expectedSessionGeneration)
        require(pageNumber >= 1)
        // startedAt is compared as a string, not parsed as a time.
        val ordered = sessions.values.sortedByDescending { it.startedAt }
        // Page 2 gives offset 20, so items are the 21st through 40th sessions.
        val offset = (pageNumber - 1) * PAGE_SIZE
        val visible = ordered.drop(offset).take(PAGE_SIZE)
        return MeasurementSessionPageRead(
            page = pageNumber,
            pageSize = PAGE_SIZE,
            total = ordered.size,
            hasNext = offset + visible.size < ordered.size,
            items = visible,
        ).requireValid(athleteId)
    }

    override suspend fun create(
        athleteId: String,
        request: MeasurementSessionCreate,
        expectedSessionGeneration: Long,
    ): MeasurementSessionRead {
        requireScope(athleteId, expectedSessionGeneration)
        // Returns the stored session unchanged, even when the new request's other fields differ.
        byClientId[request.clientSessionId]?.let { id ->
            return requireNotNull(sessions[id])
        }
        // workoutId gets its own random UUID, unrelated to the session id.
        val id = UUID.randomUUID().toString()
        val session = MeasurementSessionRead(
            id = id,
            workoutId = UUID.randomUUID().toString(),
            athleteId = athleteId,
            clientSessionId = request.clientSessionId,
            name = "Тренировка",
            status = "ACTIVE",
            startedAt = Instant.now().toString(),
            finishedAt = null,
            setCount = 0,
            totalReps = 0,
            totalTonnageKg = 0.0,
            sets = emptyList(),
        ).requireValid(athleteId)
        sessions[id] = session
        byClientId[request.clientSessionId] = id
        return session
    }

    override suspend fun detail(
        athleteId: String,
        sessionId: String,
        expectedSessionGeneration: Long,
    ): MeasurementSessionRead {
        requireScope(athleteId, expectedSessionGeneration)
        return requireNotNull(sessions[sessionId])
            .requireValid(athleteId)
    }

    override suspend fun finish(
        athleteId: String,
        sessionId: String,
        expectedSessionGeneration: Long,
    ): MeasurementSessionRead {
        requireScope(athleteId, expectedSessionGeneration)
        val current = requireNotNull(sessions[sessionId])
        // An already completed session is kept as is, so repeat calls do not move finishedAt.
        val finished = when (current.status) {
            "COMPLETED" -> current
            else -> current.copy(
                status = "COMPLETED",
                finishedAt = Instant.now().toString(),
            ).requireValid(athleteId)
        }
        sessions[sessionId] = finished
        return finished
    }

    fun appendVisualFixtureSet(
        athleteId: String,
        sessionId: String,
        expectedSessionGeneration: Long,
        fixture: MeasurementSetRead,
        analysis: BenchAnalysisRead?,
    ): MeasurementSessionRead {
        requireScope(athleteId, expectedSessionGeneration)
        val current = requireNotNull(sessions[sessionId])
        // Sets may only be added to an active session, and each setId may appear once.
        require(current.status == "ACTIVE")
        require(current.sets.none { it.setId == fixture.setId })
        fixture.requireValid()
        // Bench press fixtures must carry an analysis valid for their set id; all other fixtures
        // must carry none.
        if (fixture.exerciseType == "BENCH_PRESS") {
            requireNotNull(analysis).requireValid(fixture.setId)
        } else {
            require(analysis == null) { "Deadlift fixture must not carry bench analysis" }
        }
        val sets = current.sets + fixture
        // Totals are recomputed from the whole list: sets of 100 kg × 5 and 80 kg × 8 give 13 reps
        // and 1140.0 kg.
        val updated = current.copy(
            setCount = sets.size,
            totalReps = sets.sumOf { it.repCount },
            totalTonnageKg = sets.sumOf { it.weightKg * it.repCount },
            sets = sets,
        ).requireValid(athleteId)
        sessions[sessionId] = updated
        // Stored only after the updated session passes validation, so a rejected set leaves both
        // maps untouched.
        if (analysis != null) visualFixtureAnalyses[fixture.setId] = analysis
        return updated
    }

    override suspend fun bench(
        athleteId: String,
        setId: String,
        expectedSessionGeneration: Long,
    ): BenchAnalysisRead {
        requireScope(athleteId, expectedSessionGeneration)
        visualFixtureAnalyses[setId]?.let { return it.requireValid(setId) }
        // An unknown setId yields null here and fails the bench press check below.
        val fact = sessions.values.asSequence().flatMap { it.sets.asSequence() }.firstOrNull { it.setId == setId }
        require(fact?.exerciseType == "BENCH_PRESS") {
            "Bench analysis is unavailable for this exercise"
        }
        // Every other bench set receives the same asset analysis, with only setId replaced.
        return demoJson.decodeFromString(
            BenchAnalysisRead.serializer(),
            readAsset("history/benchApplicable"),
        ).copy(setId = setId).requireValid(setId)
    }

    private fun requireScope(athleteId: String, generation: Long) {
        // A mismatched athlete or a stale generation throws IllegalArgumentException before any
        // state is read.
        require(athleteId == scope.athleteId && generation == scope.generation)
    }

    private companion object {
        const val PAGE_SIZE = 20
    }
}

/**
 * Unknown keys in an asset make decoding throw.
 */
private val demoJson = Json { ignoreUnknownKeys = false; explicitNulls = true }
