/*
 * Adapts a string callback so each email passed in updates the auth controller's registration
 * confirmation.
 */
package com.renrerel.aigym.core.navigation

import com.renrerel.aigym.feature.auth.AuthFlowController

private class RegistrationConfirmationHandler(
    private val controller: AuthFlowController,
) : (String) -> Unit {
    override fun invoke(email: String) = controller.updateRegistrationConfirmation(email)
}
