/*
 * Describes the signed-in account, built either from a live account record or from a cached
 * offline session, with each factory deciding demo status and whether an email is kept.
 */
package com.renrerel.aigym.core.navigation

import com.renrerel.aigym.core.network.UserRead
import com.renrerel.aigym.core.session.SessionState

internal data class AuthenticatedOwner(
    val accountId: String,
    val isDemo: Boolean,
    val profileEmail: String?,
) {
    companion object {
        /**
         * Demo accounts get a null profileEmail because takeUnless drops the email whenever isDemo
         * is true.
         */
        fun online(
            account: UserRead,
            isDemo: Boolean,
        ): AuthenticatedOwner =
            AuthenticatedOwner(
                accountId = account.id,
                isDemo = isDemo,
                profileEmail = account.email.takeUnless { isDemo },
            )

        /**
         * Offline owners are never demo and carry no email; only the cached identity's account id
         * is read.
         */
        fun offline(state: SessionState.OfflineCached): AuthenticatedOwner =
            AuthenticatedOwner(
                accountId = state.identity.accountId,
                isDemo = false,
                profileEmail = null,
            )
    }
}
