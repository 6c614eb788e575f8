/*
 * Drives MeasurementStore against an in-memory boundary whose sessions live in a linked map; once
 * failure is set, each boundary call that goes through answer throws it before the map is read or
 * written. The first test walks the list, creation, weight, set preparation and finish, then
 * reopens a saved session and one of its set results. The second fills the presentation cache with
 * one store, then starts a fresh store over the same folders while transport fails, so it can
 * answer only from cached files and local drafts. The idempotency key is fixed to KEY, so a new
 * session's client id is known in advance.
 */
package com.renrerel.aigym.feature.measurement

import com.renrerel.aigym.core.network.ApiError
import com.renrerel.aigym.core.network.ApiException
import java.io.IOException
import kotlinx.coroutines.test.runTest
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder

class MeasurementStoreTest {
    @get:Rule
    val folder = TemporaryFolder()
    private val scope = MeasurementScope("account", ATHLETE, 1L, isDemo = false)
    private val drafts by lazy { LocalMeasurementDraftStore(folder.root.toPath().resolve("drafts")) }
    private val set = MeasurementSetRead(SET, "BENCH_PRESS", 80.0, "2026-10-03T12:05:00Z", 5, 0.61, 8.0, listOf(0.66, 0.58))

    private val sessions = linkedMapOf<String, MeasurementSessionRead>()
    private var failure: ApiException? = null
    /**
     * create stores the new session under NEW with the request's client session id; finish hands
     * back a COMPLETED copy without writing it to the map; page reports a single page of size 20
     * holding every stored session in insertion order.
     */
    private val boundary = object : MeasurementBoundary {
        override suspend fun create(athleteId: String, request: MeasurementSessionCreate, expectedSessionGeneration: Long) =
            answer { session(NEW, request.clientSessionId).also { sessions[it.id] = it } }
        override suspend fun detail(athleteId: String, sessionId: String, expectedSessionGeneration: Long) =
            answer { sessions.getValue(sessionId) }
        override suspend fun finish(athleteId: String, sessionId: String, expectedSessionGeneration: Long) =
            answer { sessions.getValue(sessionId).copy(status = "COMPLETED", finishedAt = "2026-10-03T13:00:00Z") }
        override suspend fun page(athleteId: String, page: Int, expectedSessionGeneration: Long) =
            answer { MeasurementSessionPageRead(page, 20, sessions.size, false, sessions.values.toList()) }
        override suspend fun bench(athleteId: String, setId: String, expectedSessionGeneration: Long) = error("bench")
    }

    /**
     * Each store is configured for the non-demo scope; its demo factory throws, so any switch to
     * the demo boundary would fail the test.
     */
    private fun newStore() = MeasurementStore(
        realBoundaryFactory = { boundary },
        demoBoundaryFactory = { error("demo") },
        newIdempotencyKey = { KEY },
        localDrafts = drafts,
        presentationCache = MeasurementPresentationCache(folder.root.toPath().resolve("presentation")),
    ).apply { configure(scope) }

    @Test
    fun aWorkoutGoesFromTheListThroughItsSetsToTheSummary() = runTest {
        sessions[DONE] = session(DONE, status = "COMPLETED", sets = listOf(set))
        val store = newStore()
        assertTrue(store.loadSessions(scope))
        assertEquals(listOf(DONE), store.state.value.sessions.map { it.id })

        // The session is created with client id KEY; its draft is bound to the reply, so the store
        // lists no saved local drafts.
        assertTrue(store.createSession(scope))
        assertEquals(MeasurementRoute.Preparation, store.state.value.route)
        assertEquals(KEY, store.state.value.selectedSession?.clientSessionId)
        // The draft made for the request is bound to the new session and is no saved workout.
        assertTrue(store.state.value.localDrafts.isEmpty())
        // A zero weight is refused; 82.5 is accepted and read back exactly.
        assertFalse(store.setWeightKg(scope, 0.0))
        assertTrue(store.setWeightKg(scope, 82.5))
        assertEquals(82.5, store.state.value.weightKg, 0.0)
        assertTrue(store.prepareSet(scope))
        assertEquals(MeasurementRoute.Weight, store.state.value.route)
        // Finishing takes the COMPLETED copy from the boundary and moves the route to Summary.
        assertTrue(store.finishSession(scope))
        assertEquals(MeasurementRoute.Summary, store.state.value.route)
        assertEquals("COMPLETED", store.state.value.selectedSession?.status)

        assertTrue(store.openSession(scope, DONE))
        assertEquals(MeasurementRoute.Session, store.state.value.route)
        // NEW is a session id, not a set of DONE, so opening it as a result fails; SET is DONE's
        // only set and opens Result(SET).
        assertFalse(store.openResult(scope, NEW))
        assertTrue(store.openResult(scope, SET))
        assertEquals(MeasurementRoute.Result(SET), store.state.value.route)
    }

    @Test
    fun transportFailuresFallBackToTheCachedPresentationAndALocalDraft() = runTest {
        sessions[DONE] = session(DONE, status = "COMPLETED", sets = listOf(set))
        // With the boundary still answering, loading the list and opening DONE writes both into
        // the presentation cache.
        newStore().run {
            loadSessions(scope)
            openSession(scope, DONE)
        }
        failure = ApiException(ApiError.Transport(IOException()))
        // A store started afresh has only the files to show.
        val store = newStore()
        // Loading still succeeds from the cache and marks the state as showing cached data.
        assertTrue(store.loadSessions(scope))
        assertEquals(listOf(DONE), store.state.value.sessions.map { it.id })
        assertTrue(store.state.value.showingCachedPresentation)
        assertTrue(store.openSession(scope, DONE))
        assertEquals(listOf(set), store.state.value.selectedSession?.sets)

        // Creation over a failing transport raises no error: it keeps a local draft under KEY on
        // disk, goes to Preparation and still lets a set be prepared.
        assertTrue(store.createSession(scope))
        assertEquals(MeasurementRoute.Preparation, store.state.value.route)
        assertNull(store.state.value.error)
        assertEquals(KEY, store.state.value.localDraft?.clientSessionId)
        assertEquals(listOf(KEY), drafts.all(scope).map { it.clientSessionId })
        assertTrue(store.prepareSet(scope))
    }

    private fun <T> answer(block: () -> T): T {
        failure?.let { throw it }
        return block()
    }

    /**
     * Totals come from the sets: the one set of 5 reps at 80.0 kg gives a count of 1, 5 reps and a
     * volume of 400.0.
     */
    private fun session(
        id: String,
        clientSessionId: String = id,
        status: String = "ACTIVE",
        sets: List<MeasurementSetRead> = emptyList(),
    ) = MeasurementSessionRead(
        id, WORKOUT, ATHLETE, clientSessionId, "Тренировка", status, "2026-10-03T12:00:00Z", null,
        sets.size, sets.sumOf { it.repCount }, sets.sumOf { it.weightKg * it.repCount }, sets,
    )

    private companion object {
        const val ATHLETE = "11111111-1111-4111-8111-111111111111"
        const val KEY = "22222222-2222-4222-8222-222222222222"
        const val NEW = "33333333-3333-4333-8333-333333333333"
        const val DONE = "44444444-4444-4444-8444-444444444444"
        const val SET = "55555555-5555-4555-8555-555555555555"
        const val WORKOUT = "66666666-6666-4666-8666-666666666666"
    }
}
