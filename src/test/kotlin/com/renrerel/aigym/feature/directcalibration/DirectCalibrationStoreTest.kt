/*
 * Unit-tests DirectCalibrationStore against an in-memory boundary that records every mutation
 * request and can be made to fail. Each test loads the store for one scope and drives setup,
 * preview, start, captured sets, discard or complete. It then checks both the store's state and
 * the exact requests sent. Idempotency keys come from a counter, so a test can name the key a
 * request should carry and see whether a retry reuses it.
 */
package com.renrerel.aigym.feature.directcalibration

import com.renrerel.aigym.core.network.ApiError
import com.renrerel.aigym.core.network.ApiException
import com.renrerel.aigym.feature.program.ProgramFailure
import com.renrerel.aigym.feature.program.ProgramScope
import java.io.IOException
import java.math.BigDecimal
import kotlinx.coroutines.test.runTest
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class DirectCalibrationStoreTest {
    private val scope = ProgramScope("account", "26000000-0000-0000-0000-000000000001", 1L, isDemo = false)
    private val runId = "36000000-0000-0000-0000-000000000001"
    private val otherRunId = "36000000-0000-0000-0000-000000000002"
    /**
     * Counts the keys handed to the store; key(n) is the n-th one, so a request carrying key(1)
     * drew the first key.
     */
    private var keyCount = 0
    /**
     * Every preview, start, complete and discard request in order, including those that then fail.
     */
    private val calls = mutableListOf<Any>()
    /**
     * What active() returns; null means the server has no run, and it changes only when a test
     * sets it because answer() never writes it.
     */
    private var active: DirectCalibrationRead? = null
    private var failure: Exception? = null
    /**
     * Kept apart from failure so that a reload can fail while mutations succeed, or the other way
     * round.
     */
    private var activeFailure: Exception? = null
    private val boundary = object : DirectCalibrationBoundary {
        override suspend fun preview(athleteId: String, generation: Long, request: DirectCalibrationPreviewCreate) =
            answer(request) { read(null, 1, "PENDING", request.startingLoadKg, request.loadIncrementKg) }

        override suspend fun start(athleteId: String, generation: Long, request: DirectCalibrationStartCreate) =
            answer(request) { read(runId, 1, "PENDING", request.startingLoadKg, request.loadIncrementKg) }

        override suspend fun active(athleteId: String, generation: Long) = activeFailure?.let { throw it } ?: active

        override suspend fun complete(athleteId: String, generation: Long, runId: String, request: DirectCalibrationRevisionCreate) =
            answer(request) { read(runId, request.expectedRevision + 1, "COMPLETED", recorded = 6) }

        override suspend fun discardLastSet(athleteId: String, generation: Long, runId: String, request: DirectCalibrationRevisionCreate) =
            answer(request) { read(runId, request.expectedRevision + 1, "PENDING", recorded = 1) }

        // Records the request before throwing, so a failed call still shows up in calls and a
        // resend can be compared with it.
        private fun answer(request: Any, reply: () -> DirectCalibrationRead): DirectCalibrationRead {
            calls += request
            failure?.let { throw it }
            return reply()
        }
    }
    /**
     * The demo provider throws, so any test that reaches it fails; the key supplier increments
     * keyCount on each call.
     */
    private val store = DirectCalibrationStore({ boundary }, { error("demo") }, { key(++keyCount) })
        .apply { configure(scope) }

    @Test
    fun previewIsOfTheEnteredInputsAndStartNeedsIt() = runTest {
        store.loadActive(scope)
        val inputs = DirectCalibrationInputs(BigDecimal("20.5"), BigDecimal("5.5"))
        assertTrue(store.updateInputs(scope, inputs))
        // Without a preview of these exact inputs the start is refused.
        assertFalse(store.start(scope))
        assertTrue(store.preview(scope))
        assertEquals(DirectCalibrationPreviewCreate(BigDecimal("20.5"), BigDecimal("5.5")), calls.single())
        // Changing an input drops the preview, so the old steps cannot be started.
        store.updateInputs(scope, inputs.copy(loadIncrementKg = BigDecimal("5")))
        assertEquals(null, (store.state.value as DirectCalibrationState.Setup).preview)
        assertFalse(store.start(scope))
        store.preview(scope)
        assertTrue(store.start(scope))
        // The sent start carries key(1), so neither the previews nor the refused starts drew a
        // key.
        assertEquals(DirectCalibrationStartCreate(BigDecimal("20.5"), BigDecimal("5"), key(1)), calls.last())
        assertEquals(runId, (store.state.value as DirectCalibrationState.Active).run.id)
    }

    @Test
    fun retryAfterAFailureResendsTheFailedRequest() = runTest {
        store.loadActive(scope)
        store.updateInputs(scope, DirectCalibrationInputs(BigDecimal("30"), BigDecimal("2.5")))
        failure = ApiException(ApiError.Transport(IOException()))
        // A transport failure maps to the Failed state with ProgramFailure.RETRY.
        assertFalse(store.preview(scope))
        assertEquals(ProgramFailure.RETRY, (store.state.value as DirectCalibrationState.Failed).error)
        failure = null
        // A failed preview keeps the entered inputs.
        assertTrue(store.retry(scope))
        assertEquals(BigDecimal("30"), (store.state.value as DirectCalibrationState.Setup).inputs.startingLoadKg)

        failure = ApiException(ApiError.Server(503, null))
        assertFalse(store.start(scope))
        failure = null
        // A reload that fails too keeps the failed start for the retry.
        activeFailure = ApiException(ApiError.Transport(IOException()))
        // active() does not go through answer(), so the reload adds nothing to calls.
        assertFalse(store.loadActive(scope))
        activeFailure = null
        assertTrue(store.retry(scope))
        // The start is resent with its first key, so the server cannot create two runs.
        assertEquals(calls[calls.size - 2], calls.last())
        assertTrue(store.state.value is DirectCalibrationState.Active)
    }

    @Test
    fun aRecordedStepIsTakenOnlyForTheShownRunAtTheSameOrANewerRevision() = runTest {
        active = read(runId, 3, "PENDING")
        store.loadActive(scope)
        // Revision 2 is older than the shown 3 and is refused; another run's id is refused even at
        // the newer revision 4.
        assertFalse(store.applyCapturedRun(scope, read(runId, 2, "PENDING")))
        assertFalse(store.applyCapturedRun(scope, read(otherRunId, 4, "PENDING")))
        assertTrue(store.applyCapturedRun(scope, read(runId, 4, "PENDING", recorded = 1)))
        assertEquals(4, (store.state.value as DirectCalibrationState.Active).run.revision)
        // A newer capture in COMPLETED state moves the store to Completed.
        assertTrue(store.applyCapturedRun(scope, read(runId, 5, "COMPLETED", recorded = 6)))
        assertTrue(store.state.value is DirectCalibrationState.Completed)
    }

    @Test
    fun discardingTheLastSetSendsTheShownRevisionAndNeedsARecordedSet() = runTest {
        active = read(runId, 1, "PENDING")
        store.loadActive(scope)
        // Nothing is recorded yet at revision 1, so the discard is refused before any request is
        // made.
        assertFalse(store.discardLastSet(scope))
        assertTrue(calls.isEmpty())

        active = read(runId, 4, "PENDING", recorded = 2)
        store.reloadAuthoritative(scope)
        assertTrue(store.discardLastSet(scope))
        // The request carries the shown revision 4, and the Active run then takes the reply's
        // revision 5.
        assertEquals(DirectCalibrationRevisionCreate(4, key(1)), calls.single())
        assertEquals(5, (store.state.value as DirectCalibrationState.Active).run.revision)
    }

    @Test
    fun completeIsOfferedWhenReadyAndARejectedOneShowsTheServersRun() = runTest {
        active = read(runId, 7, "PENDING", recorded = 5)
        store.loadActive(scope)
        // Five of six steps are recorded and the run is still PENDING, so complete is refused.
        assertFalse(store.complete(scope))

        active = read(runId, 8, "READY_TO_COMPLETE", recorded = 6)
        store.loadActive(scope)
        assertTrue(store.complete(scope))
        assertEquals(DirectCalibrationRevisionCreate(8, key(1)), calls.single())
        assertEquals(9, (store.state.value as DirectCalibrationState.Completed).run.revision)

        // The run moves on after it was loaded. The 409 then shows the server's newer run, not an
        // error.
        store.invalidate()
        store.configure(scope)
        // invalidate and configure set the store up again for the same scope, and this load still
        // reads revision 8.
        store.loadActive(scope)
        active = read(runId, 10, "READY_TO_COMPLETE", recorded = 6)
        failure = ApiException(ApiError.ClientRejection(409, null))
        // The complete, made from revision 8, is rejected with 409; complete still returns true
        // and the store shows the reloaded revision 10 as Active.
        assertTrue(store.complete(scope))
        assertEquals(10, (store.state.value as DirectCalibrationState.Active).run.revision)
    }

    /**
     * Zero-pads n to twelve digits after a fixed prefix, so key(n) matches the n-th key the store
     * draws.
     */
    private fun key(n: Int) = "56000000-0000-0000-0000-%012d".format(n)

    /**
     * Builds a six-step run: the first `recorded` steps are ELIGIBLE with a set id, and the rest
     * are PENDING without one.
     */
    private fun read(
        id: String?,
        revision: Int,
        state: String,
        starting: BigDecimal = BigDecimal("20"),
        increment: BigDecimal = BigDecimal("5"),
        recorded: Int = 0,
    ) = DirectCalibrationRead(
        contractVersion = "solo-vbt-direct-calibration-v1",
        id = id,
        goal = "STRENGTH",
        state = state,
        revision = revision,
        policyVersion = "solo-vbt-direct-calibration/v1",
        startingLoadKg = starting,
        loadIncrementKg = increment,
        steps = (1..6).map {
            // Step loads rise by the increment from the starting load: with 20 and 5 they are 20,
            // 25, 30, 35, 40 and 45 kg.
            DirectCalibrationStepRead(
                ordinal = it,
                loadKg = starting + increment * BigDecimal(it - 1),
                targetRepsMin = 3,
                targetRepsMax = 5,
                targetRepsDefault = 4,
                state = if (it <= recorded) "ELIGIBLE" else "PENDING",
                setId = if (it <= recorded) "46000000-0000-0000-0000-%012d".format(it) else null,
            )
        },
    )
}
