/*
 * Checks ProgramStore's load, failure and control flows against FakeProgramBoundary. Transport
 * failures leave a retryable Failed state, while malformed replies demand an authoritative reload.
 * startSession only starts the current session of an active program, and each pause or resume
 * sends the loaded revision, reloads the program and emits an acknowledgement. The demo boundary
 * provider throws, so any demo path fails the test.
 */
package com.renrerel.aigym.feature.program

import kotlinx.coroutines.launch
import kotlinx.coroutines.test.UnconfinedTestDispatcher
import kotlinx.coroutines.test.runTest
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class ProgramStoreTest {
    private val boundary = FakeProgramBoundary()
    private val keys = Keys()
    /**
     * keys is held so the expected idempotency key of the first control is key(1).
     */
    private val store = ProgramStore({ boundary }, { error("demo boundary") }, keys::next).apply { configure(SCOPE) }

    /**
     * Throws a ClassCastException if the store is not Ready, which fails the test.
     */
    private fun ready() = store.state.value as ProgramState.Ready

    @Test
    fun loadPublishesTheProgramAndKeepsATransportFailureRetryable() = runTest {
        boundary.active = { throw transportFailure() }
        assertFalse(store.load(SCOPE))
        val failed = store.state.value as ProgramState.Failed
        assertEquals(ProgramFailure.RETRY, failed.error)
        // A transport failure can be retried without a refresh.
        assertFalse(failed.refreshRequired)

        boundary.active = { program() }
        assertTrue(store.retry(SCOPE))
        assertEquals(program(), ready().snapshot.activeProgram)
    }

    @Test
    fun aMalformedProgramNeedsARefreshAndNoProgramIsNone() = runTest {
        // A goal outside what the store accepts makes the reply invalid.
        boundary.active = { program().copy(goal = "POWER") }
        store.load(SCOPE)
        val failed = store.state.value as ProgramState.Failed
        assertEquals(ProgramFailure.INVALID_RESPONSE, failed.error)
        assertTrue(failed.refreshRequired)
        // A failure that requires a refresh cannot be retried; only reloadAuthoritative recovers.
        assertFalse(store.retry(SCOPE))

        boundary.active = { null }
        assertTrue(store.reloadAuthoritative(SCOPE))
        // A null active program still gives Ready, with no program in the snapshot.
        assertNull(ready().snapshot.activeProgram)
    }

    @Test
    fun startSessionStartsOnlyTheCurrentSessionOfAnActiveProgram() = runTest {
        store.load(SCOPE)
        // NEXT_SESSION is not the program's current session, so nothing is sent; calls holds only
        // the load and one start.
        assertFalse(store.startSession(SCOPE, NEXT_SESSION))
        assertTrue(store.startSession(SCOPE, SESSION))
        assertEquals(listOf("active", "start $SESSION"), boundary.calls)
        assertEquals(execution(), ready().snapshot.execution)

        // A paused program cannot start a session, so the start count stays at one.
        boundary.active = { program(state = "PAUSED") }
        store.load(SCOPE)
        assertFalse(store.startSession(SCOPE, SESSION))
        assertEquals(1, boundary.calls.count { it.startsWith("start") })
    }

    @Test
    fun pauseAndResumeSendTheTargetStateAcknowledgeAndReload() = runTest {
        store.load(SCOPE)
        val acknowledgements = mutableListOf<ProgramAcknowledgement>()
        // An unconfined collector receives each acknowledgement as soon as it is emitted, so none
        // is missed before the assertions.
        backgroundScope.launch(UnconfinedTestDispatcher(testScheduler)) {
            store.acknowledgements.collect { acknowledgements += it }
        }
        // Set before pause because the store reloads the program after the control call succeeds.
        boundary.active = { program(state = "PAUSED", revision = 2) }
        assertTrue(store.pause(SCOPE))
        // The control carries the loaded revision 1 and the first key.
        assertEquals(ProgramControlCreate(1, key(1)), boundary.controls.single())
        assertEquals("PAUSED", ready().snapshot.activeProgram?.state)
        assertEquals(ControlStatus.Idle, ready().control)

        boundary.active = { program(state = "ACTIVE", revision = 3) }
        assertTrue(store.resume(SCOPE))
        assertEquals(listOf("control PAUSED", "control ACTIVE"), boundary.calls.filter { it.startsWith("control") })
        // Resume uses revision 2 from the program reloaded after pausing.
        assertEquals(2, boundary.controls.last().expectedRevision)
        assertEquals("ACTIVE", ready().snapshot.activeProgram?.state)
        assertEquals(listOf(ProgramControlKind.PAUSE, ProgramControlKind.RESUME), acknowledgements.map { it.kind })
    }

    @Test
    fun aControlReplyForAnotherStateFailsAndKeepsTheProgram() = runTest {
        store.load(SCOPE)
        // The reply names ACTIVE for a pause and does not raise the revision, so the store rejects
        // it.
        boundary.controlReply = { _, request ->
            ProgramControlRead("solo-vbt-program-v2-calibrated-prerequisite", program().assignmentId, "ACTIVE", request.expectedRevision)
        }
        assertFalse(store.pause(SCOPE))
        val failed = store.state.value as ProgramState.Failed
        assertEquals(ProgramFailure.INVALID_RESPONSE, failed.error)
        assertEquals(program(), failed.snapshot?.activeProgram)
        // After the rejected reply the store keeps the old snapshot and does not reload the
        // program.
        assertEquals(1, boundary.calls.count { it == "active" })
    }
}
