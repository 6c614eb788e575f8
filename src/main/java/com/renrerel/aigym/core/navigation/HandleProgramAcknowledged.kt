/*
 * Asks the home coordinator to resolve the signed-in account once a program is acknowledged, but
 * only while the session still matches the scope that raised the event.
 */
package com.renrerel.aigym.core.navigation

import com.renrerel.aigym.core.session.SessionState
import com.renrerel.aigym.core.session.SessionStore
import com.renrerel.aigym.feature.home.presentation.AuthenticatedHomeCoordinator
import com.renrerel.aigym.feature.program.ProgramScope

internal suspend fun handleProgramAcknowledged(
    sessionStore: SessionStore,
    expected: ProgramScope,
    coordinator: AuthenticatedHomeCoordinator,
) {
    val snapshot = sessionStore.snapshot()
    val state = sessionStore.state.value
    // Any mismatch drops the event silently, such as a newer generation, a changed demo flag,
    // another account or a signed-out state.
    if (
        sessionStore.isCurrent(snapshot.generation) &&
        snapshot.generation == expected.generation &&
        snapshot.isDemo == expected.isDemo &&
        state is SessionState.SignedIn &&
        state.account.id == expected.accountId &&
        state.isDemo == expected.isDemo
    ) {
        coordinator.resolve(state.account)
    }
}
