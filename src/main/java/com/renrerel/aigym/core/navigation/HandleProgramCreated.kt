/*
 * Asks the home coordinator to resolve the signed-in account after a program is created, but only
 * if the session still matches the scope the creation ran under.
 */
package com.renrerel.aigym.core.navigation

import com.renrerel.aigym.core.session.SessionState
import com.renrerel.aigym.core.session.SessionStore
import com.renrerel.aigym.feature.home.presentation.AuthenticatedHomeCoordinator
import com.renrerel.aigym.feature.program.ProgramScope

internal suspend fun handleProgramCreated(
    sessionStore: SessionStore,
    expected: ProgramScope,
    coordinator: AuthenticatedHomeCoordinator,
) {
    val snapshot = sessionStore.snapshot()
    val scopedState = sessionStore.state.value
    // The generation, demo flag and account id must agree in both the snapshot and the live state;
    // otherwise the function returns without doing anything.
    if (
        sessionStore.isCurrent(snapshot.generation) &&
        snapshot.generation == expected.generation &&
        snapshot.isDemo == expected.isDemo &&
        scopedState is SessionState.SignedIn &&
        scopedState.account.id == expected.accountId &&
        scopedState.isDemo == expected.isDemo
    ) {
        coordinator.resolve(scopedState.account)
    }
}
