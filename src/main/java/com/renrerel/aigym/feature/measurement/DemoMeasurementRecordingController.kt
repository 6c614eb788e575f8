/*
 * Holds at most one demo live capture in a state flow and ties it to the scope the store currently
 * shows. start checks the store's selected session, route and weight, then snapshots them. stop
 * builds a fixture set (plus an analysis for bench press), appends it through the scope's
 * boundary, then asks the store to refresh the accepted measurement. start must come before stop,
 * and configure, cancel and invalidate can clear the capture at any time.
 */
package com.renrerel.aigym.feature.measurement

import com.renrerel.aigym.feature.history.BenchAnalysisRead
import java.util.UUID
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update

class DemoMeasurementRecordingController(
    private val store: MeasurementStore,
    private val boundaryForScope: (MeasurementScope) -> DemoMeasurementBoundary,
) {
    data class LiveCapture(
        val scope: MeasurementScope,
        val sessionId: String,
        val weightKg: Double,
        val exercise: MeasurementExercise,
    )

    private val mutableLive = MutableStateFlow<LiveCapture?>(null)
    val live: StateFlow<LiveCapture?> = mutableLive.asStateFlow()

    fun configure(expected: MeasurementScope) {
        /**
         * Keeps the capture only when it belongs to the expected scope, so a scope change drops a
         * stale capture while a repeat call with the same scope leaves it alone.
         */
        mutableLive.update { if (it?.scope == expected) it else null }
    }

    fun start(expected: MeasurementScope): Boolean {
        if (!expected.isDemo) return false
        configure(expected)
        // Once configure has run, a non-null value can only be a capture for this same scope, so
        // start refuses to begin a second one.
        if (mutableLive.value != null) return false
        val state = store.state.value
        val session = state.selectedSession ?: return false
        // A weight of NaN, infinity or 0.0 fails here, as does any route other than Weight or a
        // session whose status is not "ACTIVE".
        val ready = state.scope == expected &&
            state.route is MeasurementRoute.Weight &&
            session.status == "ACTIVE" &&
            state.weightKg.isFinite() &&
            state.weightKg > 0.0
        if (!ready) return false
        mutableLive.value = LiveCapture(expected, session.id, state.weightKg, state.exercise)
        return true
    }

    fun cancel(expected: MeasurementScope): Boolean {
        if (mutableLive.value?.scope != expected) return false
        mutableLive.value = null
        return true
    }

    suspend fun stop(expected: MeasurementScope): Boolean {
        val capture = mutableLive.value ?: return false
        if (
            capture.scope != expected ||
            store.state.value.scope != expected
        ) {
            return false
        }
        val set = DemoMeasurementVisualFixture.set(
            weightKg = capture.weightKg,
            exercise = capture.exercise,
        )
        // Only the exercise name BENCH_PRESS gets an analysis; any other exercise passes null.
        val analysis = set.takeIf { it.exerciseType == "BENCH_PRESS" }
            ?.let { DemoMeasurementVisualFixture.analysis(it.setId) }
        val boundary = boundaryForScope(expected)
        boundary.appendVisualFixtureSet(
            athleteId = expected.athleteId,
            sessionId = capture.sessionId,
            expectedSessionGeneration = expected.generation,
            fixture = set,
            analysis = analysis,
        )
        // The append suspends, so cancel, configure or invalidate may run meanwhile; if the
        // capture or the store scope changed, stop clears the capture and skips the refresh.
        if (mutableLive.value != capture || store.state.value.scope != expected) {
            mutableLive.value = null
            return false
        }
        mutableLive.value = null
        // The refresh result becomes stop's result, and each call sends a new random clientSetId.
        return store.refreshAcceptedMeasurement(
            expected = expected,
            sessionId = capture.sessionId,
            setId = set.setId,
            clientSetId = UUID.randomUUID().toString(),
        )
    }

    fun invalidate() {
        mutableLive.value = null
    }
}
