/*
 * Reacts to a program completion event by clearing the caches held for the event's session
 * generation and then re-resolving the home destination. The event's scope is checked against the
 * session before any cache is cleared. It is checked again afterwards, so the resolve uses the
 * session as it stands after the invalidations.
 */
package com.renrerel.aigym.core.navigation

import com.renrerel.aigym.core.app.AppComposition
import com.renrerel.aigym.core.session.SessionState
import com.renrerel.aigym.core.session.SessionStore
import com.renrerel.aigym.feature.home.presentation.AuthenticatedHomeCoordinator
import com.renrerel.aigym.feature.program.ProgramCompletionEvent

internal suspend fun handleProgramCompletionAcknowledged(
    event: ProgramCompletionEvent,
    sessionStore: SessionStore,
    composition: AppComposition,
    coordinator: AuthenticatedHomeCoordinator,
) {
    // Each branch reads the same scope field from its event kind.
    val scope = when (event) {
        is ProgramCompletionEvent.Finished -> event.scope
        is ProgramCompletionEvent.Advanced -> event.scope
        is ProgramCompletionEvent.Reopened -> event.scope
    }
    val snapshot = sessionStore.snapshot()
    val state = sessionStore.state.value
    val scopeMatches = state is SessionState.SignedIn &&
        state.account.id == scope.accountId &&
        state.isDemo == scope.isDemo &&
        snapshot.generation == scope.generation &&
        snapshot.isDemo == scope.isDemo
    if (!scopeMatches) return

    // Only Advanced and Reopened clear the program store; a Finished event keeps it, while the
    // home, home context and coordinator caches are cleared for every matching event.
    if (event is ProgramCompletionEvent.Advanced || event is ProgramCompletionEvent.Reopened) {
        composition.programStore.invalidateForSessionGeneration(scope.generation)
    }
    composition.homeStore.invalidateForSessionGeneration(scope.generation)
    composition.homeContextStore.invalidateForSessionGeneration(scope.generation)
    coordinator.invalidateForSessionGeneration(scope.generation)

    // Re-reads the session instead of reusing the earlier snapshot, and unlike the first check
    // also requires isCurrent, so resolve runs only for a session still matching the scope.
    val currentSnapshot = sessionStore.snapshot()
    val currentState = sessionStore.state.value
    if (
        sessionStore.isCurrent(currentSnapshot.generation) &&
        currentSnapshot.generation == scope.generation &&
        currentSnapshot.isDemo == scope.isDemo &&
        currentState is SessionState.SignedIn &&
        currentState.account.id == scope.accountId &&
        currentState.isDemo == scope.isDemo
    ) {
        coordinator.resolve(currentState.account)
    }
}
