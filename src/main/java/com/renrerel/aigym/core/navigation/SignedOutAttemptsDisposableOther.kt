/*
 * Effect cleanup that cancels pending signed-out route attempts only if the current session is
 * signed out.
 */
package com.renrerel.aigym.core.navigation

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.State
import com.renrerel.aigym.core.session.SessionState
import com.renrerel.aigym.feature.auth.AuthFlowController

internal class SignedOutAttemptsDisposableOther(
    private val currentSessionState: State<SessionState>,
    private val authFlow: AuthFlowController,
) : DisposableEffectResult {
    override fun dispose() {
        // Reading the State here checks the session as it stands at disposal, not when the effect
        // began.
        if (currentSessionState.value == SessionState.SignedOut) {
            authFlow.cancelSignedOutRouteAttempts()
        }
    }
}
