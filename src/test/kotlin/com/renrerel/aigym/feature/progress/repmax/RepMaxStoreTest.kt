/*
 * Tests RepMaxStore's attempt lifecycle, from start and recording through review to confirm or
 * discard, against an in-memory boundary and capture port. The boundary records each start,
 * confirm and discard request before it answers, and failNext makes only the next answer throw, so
 * a test can check that a retry resends an identical request and key. The capture port's begin
 * result, a single finish failure and a cancel count can be set per test. The Recovery on
 * State.Error decides which follow-up call the store accepts. Tests call resetAfterTerminal before
 * reusing the store after Discarded.
 */
package com.renrerel.aigym.feature.progress.repmax

import com.renrerel.aigym.core.network.ApiError
import com.renrerel.aigym.core.network.ApiException
import com.renrerel.aigym.feature.home.model.SoloVbtStrengthEstimateRead
import com.renrerel.aigym.feature.home.model.SoloVbtStrengthMilestoneRead
import com.renrerel.aigym.feature.progress.repmax.RepMaxStore.Recovery
import com.renrerel.aigym.feature.progress.repmax.RepMaxStore.Result
import com.renrerel.aigym.feature.progress.repmax.RepMaxStore.State
import java.io.IOException
import java.math.BigDecimal
import kotlinx.coroutines.awaitCancellation
import kotlinx.coroutines.cancelAndJoin
import kotlinx.coroutines.launch
import kotlinx.coroutines.test.runCurrent
import kotlinx.coroutines.test.runTest
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class RepMaxStoreTest {
    private val id = "44444444-4444-4444-8444-444444444444"
    private val setId = "55555555-5555-4555-8555-555555555555"
    /**
     * The demo factory passed to the store errors if it is called.
     */
    private val scope = RepMaxStore.Scope("account", "athlete", 1L, isDemo = false)
    /**
     * started has no source set, while uploaded carries setId; review answers with uploaded.
     */
    private val started = attempt(RepMaxAttemptStatus.STARTED, null)
    private val uploaded = attempt(RepMaxAttemptStatus.UPLOADED, setId)

    private var failNext: Throwable? = null
    private val starts = mutableListOf<RepMaxAttemptStartCreate>()
    private val confirms = mutableListOf<RepMaxAttemptConfirmCreate>()
    private val discards = mutableListOf<RepMaxAttemptDiscardCreate>()
    // Each request is recorded before the answer, so failed calls count too.
    private fun <T> answer(value: T): T = failNext?.let { failNext = null; throw it } ?: value

    private var startHangs = false
    private val boundary = object : RepMaxBoundary {
        override suspend fun start(athleteId: String, request: RepMaxAttemptStartCreate, expectedSessionGeneration: Long): RepMaxAttemptRead {
            starts += request
            // Suspends the start until its coroutine is cancelled, so a server call can be
            // interrupted mid-flight.
            if (startHangs) awaitCancellation()
            // Echoes the requested load into both loadKg and the upload binding's weight.
            return answer(started.copy(loadKg = request.loadKg, uploadBinding = started.uploadBinding.copy(weightKg = request.loadKg)))
        }
        override suspend fun review(athleteId: String, attemptId: String, expectedSessionGeneration: Long) = answer(uploaded)
        override suspend fun confirm(athleteId: String, attemptId: String, request: RepMaxAttemptConfirmCreate, expectedSessionGeneration: Long): RepMaxAttemptConfirmRead {
            confirms += request
            return answer(confirmed(request.confirmedReps))
        }
        override suspend fun discard(athleteId: String, attemptId: String, request: RepMaxAttemptDiscardCreate, expectedSessionGeneration: Long): RepMaxAttemptRead {
            discards += request
            return answer(attempt(RepMaxAttemptStatus.DISCARDED, null))
        }
    }

    private var begins = true
    private var captureFailure: Throwable? = null
    private var cancels = 0
    private val capture = object : RepMaxCapturePort {
        // Setting begins to false makes capture refuse to begin, which the store turns into
        // Restart recovery.
        override suspend fun begin(scope: RepMaxStore.Scope, attempt: RepMaxAttemptRead) = begins
        override suspend fun cancel(scope: RepMaxStore.Scope, attempt: RepMaxAttemptRead) { cancels += 1 }
        override suspend fun finish(scope: RepMaxStore.Scope, attempt: RepMaxAttemptRead) =
            captureFailure?.let { captureFailure = null; throw it } ?: uploaded
        override suspend fun retry(scope: RepMaxStore.Scope, attempt: RepMaxAttemptRead) = uploaded
    }

    private var keys = 0
    /**
     * Each key call yields the next numbered key, so a resend (same key) can be told from a new
     * attempt (new key).
     */
    private val store = RepMaxStore({ boundary }, { error("demo") }, { capture }, { "00000000-0000-4000-8000-00000000000${++keys}" })
        .apply { configure(scope) }

    @Test
    fun attemptGoesFromStartThroughReviewToConfirmation() = runTest {
        assertEquals(Result.Success, store.start(BigDecimal("100"), scope))
        assertEquals(State.Recording(started), store.state.value)
        store.finishRecording(scope)
        assertEquals(State.Reviewing(uploaded), store.state.value)
        // A confirmation must declare the set was taken near failure.
        assertEquals(Result.InvalidState, store.confirm(3, false, scope))
        assertEquals(Result.Success, store.confirm(3, true, scope))
        // The request carries 1, the value the uploaded attempt holds in its third field, then the
        // flag, the reps and the store's key.
        assertEquals(RepMaxAttemptConfirmCreate(1, true, 3, confirms.single().idempotencyKey), confirms.single())
        assertTrue(store.state.value is State.Confirmed)
    }

    @Test
    fun cancelWhileRecordingOrPendingNeedsCancelRecordingNotDiscard() = runTest {
        store.start(BigDecimal("100"), scope)
        // While recording, discard is refused; cancelRecording ends the attempt and cancels the
        // capture once.
        assertEquals(Result.InvalidState, store.discard(scope))
        assertEquals(Result.Success, store.cancelRecording(scope))
        assertEquals(1, cancels)
        assertEquals(State.Discarded, store.state.value)

        store.resetAfterTerminal(scope)
        // A recovered STARTED attempt becomes CapturePending, not Recording.
        store.applyRecoveredAttempt(started, scope)
        assertEquals(State.CapturePending(started), store.state.value)
        assertEquals(Result.InvalidState, store.discard(scope))
        assertEquals(Result.Success, store.cancelRecording(scope))
        assertEquals(State.Discarded, store.state.value)

        // A cancel whose server discard fails offers a discard retry, which the started attempt takes.
        store.resetAfterTerminal(scope)
        store.start(BigDecimal("100"), scope)
        // The discard behind cancelRecording fails with a 500, which leaves an Error with
        // RetryDiscard; a plain discard then succeeds.
        failNext = ApiException(ApiError.Server(500, null))
        store.cancelRecording(scope)
        assertEquals(Recovery.RetryDiscard, (store.state.value as State.Error).recovery)
        assertEquals(Result.Success, store.discard(scope))
        assertEquals(State.Discarded, store.state.value)
    }

    @Test
    fun retriesResendTheSameRequestAndKey() = runTest {
        // A transport failure on start gives a Transient error with RetryStart, and the retry
        // sends a request equal to the first.
        failNext = ApiException(ApiError.Transport(IOException()))
        store.start(BigDecimal("100"), scope)
        assertEquals(State.Error(RepMaxStore.ErrorKind.Transient, "Не удалось начать попытку", Recovery.RetryStart), store.state.value)
        assertEquals(Result.Success, store.retryStart(scope))
        assertEquals(starts[0], starts[1])

        captureFailure = IOException()
        store.finishRecording(scope)
        // finish throwing IOException leaves DeliveryPending with the started attempt;
        // retryPendingDelivery goes through capture.retry, which returns uploaded.
        assertEquals(State.DeliveryPending(started), store.state.value)
        assertEquals(Result.Success, store.retryPendingDelivery(scope))

        // A 503 on confirm offers RetryConfirm, which resends the same request and reaches
        // Confirmed.
        failNext = ApiException(ApiError.Server(503, null))
        store.confirm(2, true, scope)
        assertEquals(Recovery.RetryConfirm, (store.state.value as State.Error).recovery)
        assertEquals(Result.Success, store.retryConfirm(scope))
        assertEquals(confirms[0], confirms[1])
        assertTrue(store.state.value is State.Confirmed)
    }

    @Test
    fun discardRetryAndConflictRefresh() = runTest {
        store.applyRecoveredAttempt(uploaded, scope)
        failNext = ApiException(ApiError.Server(500, null))
        store.discard(scope)
        assertEquals(Recovery.RetryDiscard, (store.state.value as State.Error).recovery)
        // This second discard is the retry and resends a request equal to the first.
        store.discard(scope)
        assertEquals(State.Discarded, store.state.value)
        assertEquals(discards[0], discards[1])

        store.resetAfterTerminal(scope)
        store.applyRecoveredAttempt(uploaded, scope)
        // A 409 on confirm offers RefreshAttempt; confirm then returns Busy until refreshAttempt
        // reloads the attempt through review, back to Reviewing(uploaded).
        failNext = ApiException(ApiError.ClientRejection(409, null))
        store.confirm(3, true, scope)
        assertEquals(Recovery.RefreshAttempt, (store.state.value as State.Error).recovery)
        assertEquals(Result.Busy, store.confirm(3, true, scope))
        assertEquals(Result.Success, store.refreshAttempt(scope))
        assertEquals(State.Reviewing(uploaded), store.state.value)
    }

    @Test
    fun restartLeavesAFailedStartForAFreshAttempt() = runTest {
        begins = false
        store.start(BigDecimal("100"), scope)
        assertEquals(Recovery.Restart, (store.state.value as State.Error).recovery)
        // The kept start would refuse another weight under its key.
        assertEquals(Result.InvalidState, store.start(BigDecimal("90"), scope))
        assertEquals(Result.Success, store.restart(scope))
        assertEquals(State.IdleRules, store.state.value)
        // Restart is accepted only from that error; from IdleRules it is refused.
        assertEquals(Result.InvalidState, store.restart(scope))
        begins = true
        assertEquals(Result.Success, store.start(BigDecimal("90"), scope))
        // The two starts carry different keys, so restart dropped the kept one.
        assertEquals(2, starts.map { it.idempotencyKey }.distinct().size)
    }

    @Test
    fun aStartCancelledDuringTheServerCallFailsAsAStartDoes() = runTest {
        startHangs = true
        val start = launch { store.start(BigDecimal("100"), scope) }
        // runCurrent runs the start up to the hanging call; cancelling it there gives the same
        // Transient RetryStart error as a failed start, which restart then clears.
        runCurrent()
        start.cancelAndJoin()
        assertEquals(State.Error(RepMaxStore.ErrorKind.Transient, "Не удалось начать попытку", Recovery.RetryStart), store.state.value)
        startHangs = false
        assertEquals(Result.Success, store.restart(scope))
        assertEquals(Result.Success, store.start(BigDecimal("90"), scope))
    }

    /**
     * Every attempt shares one id, with 1 as its third field and a load of 100 kg.
     */
    private fun attempt(status: RepMaxAttemptStatus, source: String?) = RepMaxAttemptRead(
        id, status, 1, BigDecimal("100"), source, detectedReps = 3,
        uploadBinding = RepMaxAttemptUploadBindingRead(id, BigDecimal("100")),
    )

    /**
     * A confirmation estimating 107.1 kg raw and 107 kg displayed from 3 reps at 100 kg, with a
     * milestone at 110 kg.
     */
    private fun confirmed(reps: Int?) = RepMaxAttemptConfirmRead(
        id, RepMaxAttemptStatus.CONFIRMED, 2, BigDecimal("100"), setId, 3, reps, uploaded.uploadBinding,
        BigDecimal("100"),
        SoloVbtStrengthEstimateRead(id, setId, 3, BigDecimal("100"), BigDecimal("107.1"), BigDecimal("107"), "STANDARD", "v1", true, "2026-03-01T10:00:00Z"),
        null, null, true, BigDecimal("7"),
        SoloVbtStrengthMilestoneRead(id, BigDecimal("107"), BigDecimal("110"), BigDecimal("100"), BigDecimal("0.5"), 1),
    )
}
