/*
 * Tests the program-creation store against a fake boundary: a completed calibration run builds the
 * creation scope, entered maximums are validated, and a create either yields a program or leaves a
 * Failed state. The store is configured once with the scope and takes its keys from Keys()::next.
 * The fake records every start request, so a resend can be compared with the first send. Each
 * Failed state carries an error and a refreshRequired flag, and the tests check these together
 * with what retry and reloadAuthoritative return.
 */
package com.renrerel.aigym.feature.programcreation

import com.renrerel.aigym.feature.directcalibration.DirectCalibrationRead
import com.renrerel.aigym.feature.directcalibration.DirectCalibrationStepRead
import com.renrerel.aigym.feature.home.model.SoloVbtProgramRead
import com.renrerel.aigym.feature.program.Keys
import com.renrerel.aigym.feature.program.ProgramFailure
import com.renrerel.aigym.feature.program.ProgramScope
import com.renrerel.aigym.feature.program.SCOPE
import com.renrerel.aigym.feature.program.key
import com.renrerel.aigym.feature.program.program
import com.renrerel.aigym.feature.program.transportFailure
import java.math.BigDecimal
import kotlinx.coroutines.test.runTest
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test

class ProgramCreationStoreTest {
    /**
     * Builds a calibration read whose six eligible steps run from 40 to 90 kg (30 + it * 10 for it
     * = 1..6) with a 2.5 kg increment; only the state differs between tests.
     */
    private fun run(state: String = "COMPLETED") = DirectCalibrationRead(
        contractVersion = "solo-vbt-direct-calibration-v1",
        id = "00000000-0000-4000-8000-000000000051",
        goal = "STRENGTH",
        state = state,
        policyVersion = "solo-vbt-direct-calibration/v1",
        startingLoadKg = BigDecimal("40"),
        loadIncrementKg = BigDecimal("2.5"),
        steps = (1..6).map { DirectCalibrationStepRead(it, BigDecimal(30 + it * 10), 3, 5, 4, "ELIGIBLE") },
    )

    /**
     * Built from a completed run; the constructor throws IllegalArgumentException for any other
     * state or a null run, as the first test shows.
     */
    private val scope = ProgramCreationScope(SCOPE, run())

    private class FakeCreationBoundary : ProgramCreationBoundary {
        // Answers each start request; tests replace it to return an altered program or to throw.
        var started: (ProgramStartCreate) -> SoloVbtProgramRead = { program() }
        var active: SoloVbtProgramRead? = null
        // A request is added before started runs, so calls that throw are recorded too.
        val requests = mutableListOf<ProgramStartCreate>()
        override suspend fun start(scope: ProgramScope, request: ProgramStartCreate): SoloVbtProgramRead {
            requests += request
            return started(request)
        }
        override suspend fun active(scope: ProgramScope): SoloVbtProgramRead? = active
    }

    private val boundary = FakeCreationBoundary()
    /**
     * The second factory errors if it is ever called; Keys()::next gives key(1) to the first
     * create, as the expected request shows.
     */
    private val store = ProgramCreationStore({ boundary }, { error("demo boundary") }, Keys()::next).apply { configure(scope) }

    private fun inputs() = (store.state.value as ProgramCreationState.Ready).inputs

    @Test
    fun onlyACompletedRunAndAPlausibleMaximumAreAccepted() {
        assertThrows(IllegalArgumentException::class.java) { ProgramCreationScope(SCOPE, run(state = "READY_TO_COMPLETE")) }
        assertThrows(IllegalArgumentException::class.java) { ProgramCreationScope(SCOPE, null) }
        // Zero, a negative value, a value above 1000 kg and a value with three decimals are each
        // refused without changing the input.
        for (refused in listOf("0", "-5", "1000.01", "100.125")) {
            assertFalse(refused, store.updateEnteredKg(scope, BigDecimal(refused)))
        }
        // The entered maximum starts at 60 kg and the refusals above leave it there.
        assertEquals(BigDecimal("60"), inputs().entered1RmKg)
        assertTrue(store.updateEnteredKg(scope, BigDecimal("102.5")))
        assertEquals(BigDecimal("102.5"), inputs().entered1RmKg)
    }

    @Test
    fun createSendsTheEnteredMaximumAndRejectsAnInvalidProgram() = runTest {
        store.updateEnteredKg(scope, BigDecimal("102.5"))
        // The returned program differs from the default only in its session ordinal of 17, which
        // the store reports as INVALID_RESPONSE.
        boundary.started = { program().copy(session = program().session.copy(ordinal = 17)) }
        assertFalse(store.create(scope))
        // The request carries the entered 102.5 kg, the run's 2.5 kg increment and the first key.
        assertEquals(ProgramStartCreate(BigDecimal("102.5"), BigDecimal("2.5"), key(1)), boundary.requests.single())
        val failed = store.state.value as ProgramCreationState.Failed
        assertEquals(ProgramFailure.INVALID_RESPONSE, failed.error)
        assertTrue(failed.refreshRequired)
        // With refreshRequired set, retry returns false.
        assertFalse(store.retry(scope))
    }

    @Test
    fun aFailedCreateIsResentAndStaysFailedUntilTheProgramExists() = runTest {
        boundary.started = { throw transportFailure() }
        assertFalse(store.create(scope))
        assertFalse((store.state.value as ProgramCreationState.Failed).refreshRequired)
        assertFalse(store.retry(scope))
        // The retry resent a request equal to the first, key included.
        assertEquals(boundary.requests[0], boundary.requests[1])

        // While active returns null, the reload fails and the state stays Failed with RETRY; once
        // a program exists, the reload succeeds and the state becomes Created.
        assertFalse(store.reloadAuthoritative(scope))
        assertEquals(ProgramFailure.RETRY, (store.state.value as ProgramCreationState.Failed).error)
        boundary.active = program()
        assertTrue(store.reloadAuthoritative(scope))
        assertEquals(program(), (store.state.value as ProgramCreationState.Created).program)
    }
}
