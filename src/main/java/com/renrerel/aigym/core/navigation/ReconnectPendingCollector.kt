package com.renrerel.aigym.core.navigation

import androidx.compose.runtime.MutableState
import com.renrerel.aigym.core.session.SessionState
import com.renrerel.aigym.core.session.SessionStore
import com.renrerel.aigym.feature.home.presentation.AuthenticatedHomeCoordinator
import kotlinx.coroutines.flow.FlowCollector

/**
 * Collects reconnect signals and flips the given [reconnectPending] slot.
 *
 * For an already-open `OfflineCached` session, the same signal also
 * triggers a revalidation, reusing
 * [AuthenticatedHomeCoordinator.verifyOfflineCachedOwner] as the resolver.
 */
internal class ReconnectPendingCollector(
    private val sessionStore: SessionStore,
    private val coordinator: AuthenticatedHomeCoordinator,
    private val reconnectPending: MutableState<Boolean>,
) : FlowCollector<Unit> {
    override suspend fun emit(value: Unit) {
        // Any state other than OfflineCached skips revalidation but still sets the flag below.
        if (sessionStore.state.value is SessionState.OfflineCached) {
            sessionStore.revalidateOfflineCached(coordinator::verifyOfflineCachedOwner)
        }
        // Set only after revalidation returns, so if it throws, the flag stays unchanged.
        reconnectPending.value = true
    }
}
