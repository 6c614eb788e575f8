/*
 * Compose effect cleanup that cancels signed-out route attempts on the auth controller, but only
 * while the session is signed out.
 */
package com.renrerel.aigym.core.navigation

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.State
import com.renrerel.aigym.core.session.SessionState
import com.renrerel.aigym.feature.auth.AuthFlowController

internal class SignedOutAttemptsDisposable(
    private val currentSessionState: State<SessionState>,
    private val authFlow: AuthFlowController,
) : DisposableEffectResult {
    override fun dispose() {
        // The State is read at dispose time, so the latest session decides; any other state skips
        // cancelling.
        if (currentSessionState.value == SessionState.SignedOut) {
            authFlow.cancelSignedOutRouteAttempts()
        }
    }
}
