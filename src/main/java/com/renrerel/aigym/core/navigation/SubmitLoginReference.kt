/*
 * Wraps the auth flow controller as a no-argument function that submits the login on each call.
 */
package com.renrerel.aigym.core.navigation

import com.renrerel.aigym.feature.auth.AuthFlowController

internal class SubmitLoginReference(
    private val authFlowController: AuthFlowController,
) : () -> Unit {
    override fun invoke() {
        authFlowController.submitLogin()
    }
}
