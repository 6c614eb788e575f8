/*
 * Tests LegacyCalibrationStore against an in-memory boundary that logs its mutations and turns
 * each successful reply into the next active calibration. The tests cover starting from an entered
 * 1RM, completing only with six accepted steps, resending an unanswered complete with its key, and
 * discarding a step's set. Keys come from a counter, and the program boundary is a proxy that
 * throws on any call.
 */
package com.renrerel.aigym.feature.legacycalibration

import com.renrerel.aigym.core.network.ApiError
import com.renrerel.aigym.core.network.ApiException
import com.renrerel.aigym.feature.home.context.CalibrationRead
import com.renrerel.aigym.feature.home.context.CalibrationStepRead
import com.renrerel.aigym.feature.program.ProgramBoundary
import com.renrerel.aigym.feature.program.ProgramScope
import java.io.IOException
import java.lang.reflect.Proxy
import java.math.BigDecimal
import kotlinx.coroutines.test.runTest
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class LegacyCalibrationStoreTest {
    private val scope = LegacyCalibrationScope(
        ProgramScope("account", "26000000-0000-0000-0000-000000000001", 1L, isDemo = false),
    )
    private val calibrationId = "36000000-0000-0000-0000-000000000001"
    private var keyCount = 0
    private val calls = mutableListOf<Any>()
    /**
     * What active() returns; answer() overwrites it with each successful reply, so a later discard
     * edits the latest state.
     */
    private var active: CalibrationRead? = null
    private var failure: Exception? = null
    private val boundary = object : LegacyCalibrationBoundary {
        override suspend fun active(athleteId: String, generation: Long) = active

        // Returns revision 1 with no step accepted.
        override suspend fun start(athleteId: String, generation: Long, request: LegacyCalibrationStartCreate) =
            answer(request) { calibration(1, accepted = 0) }

        override suspend fun complete(athleteId: String, generation: Long, calibrationId: String, request: LegacyCalibrationRevisionCreate) =
            answer(request) { calibration(request.expectedRevision + 1, accepted = 6, state = "COMPLETED") }

        // The server reopens the step of the discarded set.
        override suspend fun discard(athleteId: String, generation: Long, calibrationId: String, setId: String, request: LegacyCalibrationRevisionCreate) =
            answer(setId to request) {
                // Reopens only the step whose set id matches and raises the revision by one.
                val current = active!!
                current.copy(
                    revision = current.revision + 1,
                    steps = current.steps.map { if (it.setId == setId) it.copy(state = "PENDING", setId = null) else it },
                )
            }

        // Logs the request before any failure; only a successful reply is stored as active.
        private fun answer(request: Any, reply: () -> CalibrationRead): CalibrationRead {
            calls += request
            failure?.let { throw it }
            return reply().also { active = it }
        }
    }
    /**
     * Every ProgramBoundary method throws, so these flows fail if they reach the program boundary.
     */
    private val programs = Proxy.newProxyInstance(javaClass.classLoader, arrayOf(ProgramBoundary::class.java)) { _, _, _ ->
        error("no program call expected")
    } as ProgramBoundary
    private val store = LegacyCalibrationStore({ boundary }, { programs }, { key(++keyCount) })
        .apply { configure(scope) }

    @Test
    fun withoutAnActiveCalibrationTheEntered1RmStartsOne() = runTest {
        store.load(scope)
        assertEquals(LegacyCalibrationState.StartForm(scope), store.state.value)
        // 1000.5 kg is refused before any request is sent.
        assertFalse(store.start(scope, BigDecimal("1000.5"), BigDecimal("2.5")))
        assertTrue(calls.isEmpty())
        assertTrue(store.start(scope, BigDecimal("80"), BigDecimal("2.5")))
        // key(keyCount) is the key drawn most recently.
        assertEquals(LegacyCalibrationStartCreate(BigDecimal("80"), BigDecimal("2.5"), key(keyCount)), calls.single())
        assertEquals(calibrationId, (store.state.value as LegacyCalibrationState.Intro).calibration.id)
        // The store keeps the entered 80 kg after the start.
        assertEquals(BigDecimal("80"), store.enteredSourceKg(scope))
    }

    @Test
    fun completeNeedsSixAcceptedStepsAndAnUnansweredOneIsResentWithItsKey() = runTest {
        active = calibration(3, accepted = 5)
        store.load(scope)
        // Five accepted steps are not enough, and no request is sent.
        assertFalse(store.complete(scope))
        assertTrue(calls.isEmpty())

        active = calibration(4, accepted = 6, state = "READY_TO_COMPLETE")
        store.load(scope)
        failure = ApiException(ApiError.Transport(IOException()))
        assertFalse(store.complete(scope))
        // A transport failure marks the retry as SAME_MUTATION.
        assertEquals(LegacyCalibrationRetry.SAME_MUTATION, (store.state.value as LegacyCalibrationState.Failed).retry)
        failure = null
        assertTrue(store.retry(scope))
        val request = LegacyCalibrationRevisionCreate(4, key(1))
        // Both sends carry revision 4 and key(1), so the retry resent the first request unchanged.
        assertEquals(listOf(request, request), calls)
        assertEquals(5, (store.state.value as LegacyCalibrationState.Completed).calibration.revision)
    }

    @Test
    fun discardSendsTheStepsSetAndReopensThatStep() = runTest {
        active = calibration(2, accepted = 2)
        store.load(scope)
        // Step 3 has no accepted set, so its discard is refused; the discard of step 2 sends
        // set(2) with the shown revision 2.
        assertFalse(store.discard(scope, 3))
        assertTrue(store.discard(scope, 2))
        assertEquals(set(2) to LegacyCalibrationRevisionCreate(2, key(1)), calls.single())
        val step = store.state.value as LegacyCalibrationState.Step
        assertEquals(2, step.step.ordinal)
        // The reply reopens step 2, which the store now shows at revision 3.
        assertEquals(3, step.calibration.revision)
    }

    private fun key(n: Int) = "56000000-0000-0000-0000-%012d".format(n)

    /**
     * The set id of the step with this ordinal, as the fixture below assigns them.
     */
    private fun set(ordinal: Int) = "46000000-0000-0000-0000-%012d".format(ordinal)

    /**
     * Six steps: the first `accepted` ones are ELIGIBLE with set ids, and the rest are PENDING.
     */
    private fun calibration(revision: Int, accepted: Int, state: String = "PENDING") = CalibrationRead(
        contractVersion = "solo-vbt-calibration-v1",
        assignmentId = "66000000-0000-0000-0000-000000000001",
        programId = null,
        trainingSessionId = "76000000-0000-0000-0000-000000000001",
        goal = "STRENGTH",
        policyVersion = "solo-vbt-calibration/v2",
        steps = (1..6).map {
            // Step percentages run from 0.55 to 0.80 and loads from 45 to 70 kg in 5 kg steps, so
            // step 2, for example, is 0.60 and 50 kg.
            CalibrationStepRead(
                ordinal = it,
                prescriptionId = "86000000-0000-0000-0000-%012d".format(it),
                setOrdinal = it,
                loadPercentage = BigDecimal("0.5") + BigDecimal("0.05") * BigDecimal(it),
                loadKg = BigDecimal(40 + 5 * it),
                targetRepsMin = 1,
                targetRepsMax = 3,
                targetRepsDefault = 2,
                state = if (it <= accepted) "ELIGIBLE" else "PENDING",
                setId = if (it <= accepted) set(it) else null,
            )
        },
        id = calibrationId,
        revision = revision,
        state = state,
    )
}
