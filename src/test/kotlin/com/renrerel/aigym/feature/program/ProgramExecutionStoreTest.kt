/*
 * Drives ProgramExecutionStore through a workout's set cycle against a fake execution boundary. A
 * saved capture is recovered into Delivering, and an accepted assessment leads to Assessment or
 * Manual. continueToRest then yields Rest or Finished, and next reads the server plan again to
 * reach Ready or Stale. The store is configured at construction with a non-demo scope, and its
 * idempotency keys come from a fresh Keys counter, so the first key a test sees is key(1). Tests
 * swap the fake's reply lambdas mid-test and inspect the requests it recorded.
 */
package com.renrerel.aigym.feature.program

import com.renrerel.aigym.core.capture.CaptureAdvanceOutcome
import com.renrerel.aigym.core.capture.CaptureContext
import com.renrerel.aigym.core.capture.CaptureMode
import com.renrerel.aigym.core.capture.CaptureOwner
import com.renrerel.aigym.core.capture.CapturePhase
import com.renrerel.aigym.core.capture.CapturePurpose
import com.renrerel.aigym.core.capture.CaptureSnapshot
import com.renrerel.aigym.core.network.RawExerciseType
import com.renrerel.aigym.core.network.RawSetOrigin
import com.renrerel.aigym.core.network.RawSetUploadMetadata
import java.math.BigDecimal
import java.util.UUID
import kotlinx.coroutines.test.runTest
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class ProgramExecutionStoreTest {
    private val account = "00000000-0000-4000-8000-000000000061"
    /**
     * Generation 1 and isDemo false; the first test reconfigures with a demo copy to show that
     * show is refused there.
     */
    private val scope = ProgramScope(account, ATHLETE, 1, isDemo = false)

    /**
     * Replies are swappable lambdas, and the manual and override requests are recorded in order so
     * tests can compare a resend with the first send. discard is never reached by these tests and
     * fails if called.
     */
    private class FakeExecutionBoundary : ProgramExecutionBoundary {
        // One assessed set by default, so the next unassessed prescription is index 1.
        var current: () -> SoloVbtSessionExecutionRead = { execution(assessed = 1) }
        // Echoes the request's action and next load with state ACTIVE and revision 4; tests reuse
        // a fresh fake's copy of this to undo a failing reply.
        var manualReply: (ProgramManualDecisionCreate) -> ProgramManualDecisionRead = { request ->
            ProgramManualDecisionRead("solo-vbt-execution-v1", SESSION, PRESCRIPTIONS[0], "ACTIVE", request.action, 4, request.nextLoadKg)
        }
        val manuals = mutableListOf<ProgramManualDecisionCreate>()
        val overrides = mutableListOf<SoloVbtPrescriptionLoadOverrideCreate>()

        // Ignores the ids and returns whatever the current lambda builds, so a test changes the
        // server plan by reassigning it.
        override suspend fun current(athleteId: String, generation: Long, sessionId: String) = current()

        override suspend fun overrideLoad(
            athleteId: String,
            generation: Long,
            sessionId: String,
            prescriptionId: String,
            request: SoloVbtPrescriptionLoadOverrideCreate,
        ): SoloVbtSessionExecutionRead {
            overrides += request
            // Acts as the server accepting the override: the revision goes up by one and every
            // prescription carries the requested load, e.g. expectedRevision 4 with 80 kg gives
            // revision 5 at "80".
            return execution(revision = request.expectedRevision + 1, assessed = 1, loadKg = request.actualLoadKg.toPlainString())
        }

        override suspend fun manual(
            athleteId: String,
            generation: Long,
            sessionId: String,
            prescriptionId: String,
            request: ProgramManualDecisionCreate,
        ): ProgramManualDecisionRead {
            manuals += request
            return manualReply(request)
        }

        override suspend fun discard(athleteId: String, generation: Long, sessionId: String, setId: String, request: ProgramDiscardCreate) =
            error("not used")
    }

    private val boundary = FakeExecutionBoundary()
    /**
     * The boundary is supplied through a lambda, so later reassignments of its reply lambdas reach
     * the store; configure runs before any test step.
     */
    private val store = ProgramExecutionStore({ boundary }, Keys()::next).apply { configure(scope) }

    // The saved capture of a set, as the capture queue keeps it.
    private fun context(index: Int = 0, weight: String = "80.00") = CaptureContext(
        owner = CaptureOwner(account, ATHLETE, CaptureMode.REAL),
        purpose = CapturePurpose.SESSION_PRESCRIPTION,
        contextId = UUID.fromString(SESSION),
        prescriptionId = UUID.fromString(PRESCRIPTIONS[index]),
        ordinal = index + 1,
        clientCaptureId = UUID.fromString("00000000-0000-4000-8000-000000000071"),
        uploadMetadata = RawSetUploadMetadata(
            exerciseType = RawExerciseType.BENCH_PRESS,
            weight = weight,
            kitId = "00000000-0000-4000-8000-000000000072",
            clientSetId = "00000000-0000-4000-8000-000000000073",
            athleteId = ATHLETE,
            prescriptionId = PRESCRIPTIONS[index],
            trainingSessionId = SESSION,
            setOrdinal = index + 1,
            setOrigin = RawSetOrigin.PRESCRIBED,
        ),
        sha256 = "0".repeat(64),
        expectedRevision = 3,
        advanceIdempotencyKey = UUID.fromString(key(90)),
    )

    /**
     * Wraps context(index, weight) with the current schema version and the given phase; only the
     * phase and weight vary across tests.
     */
    private fun snapshot(phase: CapturePhase, index: Int = 0, weight: String = "80.00") =
        CaptureSnapshot(CaptureSnapshot.SCHEMA_VERSION, context(index, weight), 1, phase)

    /**
     * Recovers an UPLOADING capture against an execution with exactly index sets assessed, so the
     * saved set is the next one due. It then hands over the assessment under its sourceSetId and
     * returns whether the store accepted it.
     */
    private fun deliver(assessment: SoloVbtSetAssessmentRead, index: Int = 0): Boolean {
        assertTrue(store.recoverPending(snapshot(CapturePhase.UPLOADING, index), execution(assessed = index)))
        assertTrue(store.state.value is ProgramExecutionState.Delivering)
        return store.acceptDelivery(context(index), CaptureAdvanceOutcome.Assessment(assessment), UUID.fromString(assessment.sourceSetId))
    }

    @Test
    fun thePlanShowsTheFirstUnassessedSetOrFinishes() {
        // With one set assessed, Ready points at the second prescription.
        assertTrue(store.show(execution(assessed = 1)))
        assertEquals(PRESCRIPTIONS[1], (store.state.value as ProgramExecutionState.Ready).prescription.prescriptionId)
        // All three sets assessed while the server state is still ACTIVE, so Finished is reached
        // locally and serverFinished stays false.
        assertTrue(store.show(execution(assessed = 3)))
        assertFalse((store.state.value as ProgramExecutionState.Finished).serverFinished)

        store.configure(scope.copy(isDemo = true))
        // In a demo scope the same plan is refused.
        assertFalse(store.show(execution()))
    }

    @Test
    fun aSavedSetIsRecoveredOnlyWhenItMatchesThePlan() {
        // The saved 82.50 kg differs from the plan's 80 kg, so nothing is recovered.
        assertFalse(store.recoverPending(snapshot(CapturePhase.UPLOADING, weight = "82.50"), execution()))
        assertTrue(store.recoverPending(snapshot(CapturePhase.UPLOADING), execution()))
        // "80.00" matched the plan's BigDecimal 80, so the match is by value, and the attempt
        // keeps the saved text.
        assertEquals("80.00", (store.state.value as ProgramExecutionState.Delivering).attempt.weight)
        // A capture saved in TERMINAL_ATTENTION recovers into Attention instead of Delivering.
        assertTrue(store.recoverPending(snapshot(CapturePhase.TERMINAL_ATTENTION), execution()))
        assertTrue(store.state.value is ProgramExecutionState.Attention)
    }

    @Test
    fun aDeliveryIsAssessedOnlyForItsOwnSet() {
        // The delivered assessment belongs to prescription 1, but the saved set is prescription 0,
        // so it is rejected and the store keeps waiting in Delivering.
        assertFalse(deliver(assessment(1)))
        assertTrue(store.state.value is ProgramExecutionState.Delivering)
        // The matching assessment is still accepted after the rejection.
        assertTrue(store.acceptDelivery(context(), CaptureAdvanceOutcome.Assessment(assessment(0)), UUID.fromString(assessment(0).sourceSetId)))
        assertTrue(store.state.value is ProgramExecutionState.Assessment)

        // A MANUAL_CHOICE_REQUIRED state and decision route to Manual instead of Assessment.
        assertTrue(deliver(assessment(0).copy(state = "MANUAL_CHOICE_REQUIRED", decision = "MANUAL_CHOICE_REQUIRED")))
        assertTrue(store.state.value is ProgramExecutionState.Manual)
    }

    @Test
    fun anAssessmentRestsAndThenReadiesTheNextSet() = runTest {
        // The assessment's nextLoadKg 77.5 becomes the load the Rest state announces; restSeconds
        // 240 comes from the fixtures.
        deliver(assessment(0).copy(nextLoadKg = BigDecimal("77.5")))
        store.continueToRest()
        val rest = store.state.value as ProgramExecutionState.Rest
        assertEquals(1, rest.nextIndex)
        assertEquals("77.5", rest.nextLoadKg)
        assertEquals(240, rest.restSeconds)

        // The same revision 3 with the announced 77.5 kg means the plan did not change during
        // rest, so next goes straight to Ready.
        boundary.current = { execution(revision = 3, assessed = 1, loadKg = "77.5") }
        assertTrue(store.next())
        assertEquals(PRESCRIPTIONS[1], (store.state.value as ProgramExecutionState.Ready).prescription.prescriptionId)
    }

    @Test
    fun aPlanChangedDuringRestIsStaleUntilTheOldLoadIsKept() = runTest {
        deliver(assessment(0))
        store.continueToRest()
        // A new revision 4 with 75 kg instead of the expected 80 makes the store report the
        // refreshed plan as Stale.
        boundary.current = { execution(revision = 4, assessed = 1, loadKg = "75") }
        assertTrue(store.next())
        val stale = store.state.value as ProgramExecutionState.Stale
        assertEquals("80", stale.oldLoadKg)
        assertEquals(BigDecimal("75"), stale.refreshed.assignedLoadKg)

        assertTrue(store.keepOldLoad())
        // The override keeps 80 kg against the refreshed revision 4 and carries key(1), the first
        // key this store issued.
        assertEquals(SoloVbtPrescriptionLoadOverrideCreate(BigDecimal("80"), 4, key(1)), boundary.overrides.single())
        // Ready takes the prescription from the override reply, which echoes 80 kg.
        assertEquals(BigDecimal("80"), (store.state.value as ProgramExecutionState.Ready).prescription.assignedLoadKg)
    }

    @Test
    fun aManualChoiceIsSentOnceAndLeadsToRestOrToTheFinish() = runTest {
        deliver(assessment(0).copy(state = "MANUAL_CHOICE_REQUIRED", decision = "MANUAL_CHOICE_REQUIRED"))
        boundary.manualReply = { throw transportFailure() }
        // The transport failure makes the choice fail.
        assertFalse(store.manual("USE_NEXT_LOAD", "77.5"))
        store.restore()
        // After restore, a different action is refused without a request, since manuals ends up
        // with exactly two equal entries.
        assertFalse(store.manual("KEEP_CURRENT"))
        boundary.manualReply = FakeExecutionBoundary().manualReply
        assertTrue(store.manual("USE_NEXT_LOAD", "77.5"))
        // The resend is equal to the failed request, so a retry repeats what was first sent.
        assertEquals(boundary.manuals[0], boundary.manuals[1])
        assertEquals("77.5", (store.state.value as ProgramExecutionState.Rest).nextLoadKg)

        deliver(assessment(0).copy(state = "MANUAL_CHOICE_REQUIRED", decision = "MANUAL_CHOICE_REQUIRED"))
        // A FINISHED reply to the manual choice ends the session on the server side.
        boundary.manualReply = { request ->
            ProgramManualDecisionRead("solo-vbt-execution-v1", SESSION, PRESCRIPTIONS[0], "FINISHED", request.action, 4)
        }
        assertTrue(store.manual("FINISH_SESSION"))
        assertTrue((store.state.value as ProgramExecutionState.Finished).serverFinished)
    }

    @Test
    fun theLastAssessedSetFinishesTheSession() {
        // Index 2 is the last of the three prescriptions, so continueToRest gives Finished instead
        // of Rest.
        assertTrue(deliver(assessment(2), index = 2))
        store.continueToRest()
        assertFalse((store.state.value as ProgramExecutionState.Finished).serverFinished)
    }
}
