package com.renrerel.aigym.core.capture

import com.renrerel.aigym.core.app.mayAccessPrivateCaptureOwner
import com.renrerel.aigym.core.session.SessionState
import com.renrerel.aigym.core.session.SessionStore

/**
 * Provides the capture delivery scope only when:
 *  1. the current session is a non-demo credential scope (bearer present, not demo),
 *  2. the resolved authenticated scope is non-demo and belongs to the same session generation,
 *  3. the signed-in owner is authorized for that account/athlete, and
 *  4. the session generation is still current.
 * Unavailable whenever any of these is missing.
 */
internal class CaptureSessionScopeProvider(
    private val sessions: SessionStore,
    private val resolvedScope: ResolvedCaptureScopeProvider,
    private val allowOfflineLocalCapture: Boolean = false,
) : CaptureDeliveryScopeProvider {
    override suspend fun currentScope(): CaptureDeliveryScope? {
        val credentials = sessions.snapshot()
        if (credentials.isDemo) return null
        if (credentials.bearerTokenOrNull() == null) return null
        // Demo or generation-mismatched scopes are unavailable.
        val resolved = resolvedScope.current() ?: return null
        if (resolved.isDemo) return null
        if (resolved.sessionGeneration != credentials.generation) return null
        // The state is read apart from the credentials snapshot, so it may already reflect a later
        // generation. The currency check below catches that.
        val observedState = sessions.state.value
        // When offline local capture is allowed, authorization may rest on the cached verified
        // identity instead of a live signed-in state.
        val ownerAuthorized = if (allowOfflineLocalCapture) {
            mayAccessPrivateCaptureOwner(observedState, true, credentials.generation, sessions.cachedVerifiedIdentity(), resolved.accountId, resolved.athleteId, resolved.sessionGeneration)
        } else {
            observedState is SessionState.SignedIn && !observedState.isDemo && observedState.account.id == resolved.accountId
        }
        if (!ownerAuthorized) return null
        // The session generation must still be current before delivery is allowed.
        if (!sessions.isCurrent(credentials.generation)) return null
        // The generation comes from the credentials snapshot, which the check above has already
        // matched to the resolved scope's generation.
        return CaptureDeliveryScope(
            owner = CaptureOwner(accountId = resolved.accountId, athleteId = resolved.athleteId, mode = CaptureMode.REAL),
            sessionGeneration = credentials.generation,
        )
    }
}
