/*
 * Unit-tests ProgramCompletionStore against FakeProgramBoundary, whose reply lambdas each test
 * swaps and whose recorded finishes, advances and reopens the assertions read. The store moves
 * between Ready, Confirming, Finished and Failed states and emits events that are collected into a
 * list. Keys come from Keys().next; the tests expect a first finish to carry key(1) and a reopen
 * after it key(2).
 */
package com.renrerel.aigym.feature.program

import kotlinx.coroutines.launch
import kotlinx.coroutines.test.TestScope
import kotlinx.coroutines.test.UnconfinedTestDispatcher
import kotlinx.coroutines.test.runTest
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class ProgramCompletionStoreTest {
    private val boundary = FakeProgramBoundary()
    /**
     * The demo boundary factory throws, so these tests stay on the real boundary.
     */
    private val store = ProgramCompletionStore({ boundary }, { error("demo boundary") }, Keys()::next)
        .apply { configure(SCOPE) }
    private val events = mutableListOf<ProgramCompletionEvent>()

    private fun TestScope.collectEvents() {
        // The collector runs on an unconfined dispatcher in backgroundScope, so each event is
        // recorded as soon as it is emitted and the collector stops with the test.
        backgroundScope.launch(UnconfinedTestDispatcher(testScheduler)) { store.events.collect { events += it } }
    }

    /**
     * With all 3 assessed, requestFinish finishes without a prompt and returns null; after that
     * the boundary answers FINISHED at revision 5 until a reopen is recorded, then revision 6.
     */
    private suspend fun finished() {
        boundary.executionReply = { execution(assessed = 3) }
        assertTrue(store.openExecution(SCOPE, SESSION))
        assertNull(store.requestFinish(SCOPE))
        assertTrue(store.state.value is ProgramCompletionState.Finished)
        // The server reports the session finished until it is reopened.
        boundary.executionReply = {
            if (boundary.reopens.isEmpty()) execution(state = "FINISHED", revision = 5, assessed = 3) else execution(revision = 6)
        }
    }

    @Test
    fun anIncompleteSessionFinishesOnlyOnceConfirmed() = runTest {
        collectEvents()
        boundary.executionReply = { execution(assessed = 1) }
        assertTrue(store.openExecution(SCOPE, SESSION))
        // One of three assessed gives FinishPrompt(1, 3) and the Confirming state; nothing is sent
        // yet.
        assertEquals(FinishPrompt(1, 3), store.requestFinish(SCOPE))
        assertTrue(store.state.value is ProgramCompletionState.Confirming)
        assertTrue(boundary.finishes.isEmpty())

        // Cancelling returns to Ready; a new request followed by confirmation sends exactly one
        // finish, (3, key(1)), and emits one Finished event.
        assertTrue(store.cancelFinish(SCOPE))
        assertTrue(store.state.value is ProgramCompletionState.Ready)
        store.requestFinish(SCOPE)
        assertTrue(store.confirmFinish(SCOPE))
        assertEquals(ProgramSessionMutationCreate(3, key(1)), boundary.finishes.single())
        val finished = store.state.value as ProgramCompletionState.Finished
        assertEquals("FINISHED", finished.execution.state)
        assertEquals(listOf(ProgramCompletionEvent.Finished(SCOPE, summary())), events)
    }

    @Test
    fun aFailedFinishIsRetriedWithTheSameKey() = runTest {
        boundary.executionReply = { execution(assessed = 3) }
        store.openExecution(SCOPE, SESSION)
        // A transport failure leaves Failed without a required refresh; the retry after the
        // default reply is restored sends a request equal to the first, key included.
        boundary.finishReply = { throw transportFailure() }
        store.requestFinish(SCOPE)
        val failed = store.state.value as ProgramCompletionState.Failed
        assertFalse(failed.refreshRequired)

        boundary.finishReply = FakeProgramBoundary().finishReply
        assertTrue(store.retry(SCOPE))
        assertEquals(2, boundary.finishes.size)
        assertEquals(boundary.finishes[0], boundary.finishes[1])
        assertTrue(store.state.value is ProgramCompletionState.Finished)
    }

    @Test
    fun advanceMovesOnOncePerSession() = runTest {
        collectEvents()
        finished()
        assertTrue(store.advance(SCOPE))
        assertEquals(SESSION, boundary.advances.single().currentSessionId)
        assertEquals(NEXT_SESSION, (events.last() as ProgramCompletionEvent.Advanced).program.session.id)
        // A second advance returns false and makes no call.
        assertFalse(store.advance(SCOPE))
        assertEquals(1, boundary.advances.size)
    }

    @Test
    fun reopenReturnsTheFinishedSessionToItsPlan() = runTest {
        collectEvents()
        finished()
        assertTrue(store.reopen(SCOPE))
        // The reopen carries 5, the revision of the FINISHED reply, and key(2).
        assertEquals(ProgramSessionMutationCreate(5, key(2)), boundary.reopens.single())
        assertEquals(ProgramCompletionEvent.Reopened(SCOPE, SESSION), events.last())
        assertEquals("ACTIVE", (store.state.value as ProgramCompletionState.Ready).execution.state)
    }

    @Test
    fun aReopenThatDoesNotReturnTheSessionToTheProgramNeedsARefresh() = runTest {
        finished()
        // The active program now points at NEXT_SESSION, so the reopen counts as not returning
        // SESSION; the store asks for a refresh and refuses a retry, and a reload once the program
        // points back reaches Ready without another reopen call.
        boundary.active = { program(sessionId = NEXT_SESSION) }
        assertFalse(store.reopen(SCOPE))
        val failed = store.state.value as ProgramCompletionState.Failed
        assertTrue(failed.refreshRequired)
        assertFalse(store.retry(SCOPE))

        boundary.active = { program() }
        assertTrue(store.reloadAuthoritative(SCOPE))
        assertEquals(1, boundary.reopens.size)
        assertTrue(store.state.value is ProgramCompletionState.Ready)
    }
}
