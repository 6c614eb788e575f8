/*
 * Lists the session states: restoring, restore unavailable (noting whether a verified identity
 * exists), signed out, signed in with an account, and offline with a cached verified identity and
 * a generation.
 */
package com.renrerel.aigym.core.session

import com.renrerel.aigym.core.network.UserRead

public sealed interface SessionState {
    public data object Restoring : SessionState

    public data class RestoreUnavailable(val hasVerifiedIdentity: Boolean) : SessionState

    public data object SignedOut : SessionState

    public data class SignedIn(val account: UserRead, val isDemo: Boolean) : SessionState

    public data class OfflineCached(
        val identity: VerifiedIdentity,
        val sessionGeneration: Long,
    ) : SessionState
}
