package com.renrerel.aigym.core.navigation

import com.renrerel.aigym.core.session.SessionState
import com.renrerel.aigym.core.session.SessionStore
import com.renrerel.aigym.feature.goal.GoalStore
import com.renrerel.aigym.feature.home.presentation.AuthenticatedHomeCoordinator
import kotlinx.coroutines.CoroutineScope

/**
 * Re-runs [coordinator.resolve] after a goal restart, but only while the
 * store's generation is still current and matches [expected]'s, and the
 * live session state is still [SessionState.SignedIn] for the same
 * account id and demo flag captured in [expected].
 */
internal fun goalRestartCheck(
    store: SessionStore,
    expected: GoalStore.Scope,
    coordinator: AuthenticatedHomeCoordinator,
): suspend CoroutineScope.() -> Unit = {
    val snapshot = store.snapshot()
    val state = store.state.value
    if (
        store.isCurrent(snapshot.generation) &&
        snapshot.generation == expected.generation &&
        snapshot.isDemo == expected.isDemo &&
        state is SessionState.SignedIn &&
        state.account.id == expected.accountId &&
        state.isDemo == expected.isDemo
    ) {
        // Uses the account from the live state, which the checks above tied to expected's id and
        // demo flag. Any mismatch, such as a stale generation or a signed-out session, silently
        // drops the restart.
        coordinator.resolve(state.account)
    }
}
