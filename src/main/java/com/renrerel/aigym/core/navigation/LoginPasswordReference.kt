/*
 * Wraps the auth flow controller as a one-argument function that passes each login password value
 * on as an update.
 */
package com.renrerel.aigym.core.navigation

import com.renrerel.aigym.feature.auth.AuthFlowController

internal class LoginPasswordReference(
    private val authFlowController: AuthFlowController,
) : (String) -> Unit {
    override fun invoke(value: String) {
        authFlowController.updateLoginPassword(value)
    }
}
