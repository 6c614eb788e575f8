/*
 * Compose effect cleanup that cancels the auth controller's registration presentation whenever the
 * effect leaves composition or restarts.
 */
package com.renrerel.aigym.core.navigation

import androidx.compose.runtime.DisposableEffectResult
import com.renrerel.aigym.feature.auth.AuthFlowController

private class RegistrationPresentationDisposable(
    private val authFlow: AuthFlowController,
) : DisposableEffectResult {
    override fun dispose() = authFlow.cancelRegistrationPresentation()
}
