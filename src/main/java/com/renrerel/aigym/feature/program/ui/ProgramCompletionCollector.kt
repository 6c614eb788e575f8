/*
 * Passes completion events for one program scope to a callback; for a reopened program, it then
 * reloads the store before starting the event's session.
 */
package com.renrerel.aigym.feature.program.ui

import com.renrerel.aigym.feature.program.ProgramCompletionEvent
import com.renrerel.aigym.feature.program.ProgramScope
import com.renrerel.aigym.feature.program.ProgramStore
import kotlinx.coroutines.flow.FlowCollector

internal class ProgramCompletionCollector(
    private val scope: ProgramScope,
    private val onCompletionAcknowledged: (ProgramCompletionEvent) -> Unit,
    private val store: ProgramStore
) : FlowCollector<ProgramCompletionEvent> {
    override suspend fun emit(value: ProgramCompletionEvent) {
        // Events whose scope is null or different are dropped before the callback runs.
        if (value.scopeOrNull() != scope) return
        onCompletionAcknowledged(value)
        if (value is ProgramCompletionEvent.Reopened) {
            store.load(scope)
            store.startSession(scope, value.sessionId)
        }
    }
}
