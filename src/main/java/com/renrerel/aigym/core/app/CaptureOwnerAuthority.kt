/*
 * Decides whether the current session may touch a private capture owner's data. Access needs a
 * persisted token, a matching snapshot generation and a verified identity matching both ids.
 * Draining the outbox additionally needs a signed-in session.
 */
package com.renrerel.aigym.core.app

import com.renrerel.aigym.core.session.SessionState
import com.renrerel.aigym.core.session.VerifiedIdentity

fun mayAccessPrivateCaptureOwner(
    state: SessionState,
    hasPersistedToken: Boolean,
    snapshotGeneration: Long,
    verified: VerifiedIdentity?,
    accountId: String,
    athleteId: String,
    generation: Long,
): Boolean {
    // If verified is null, its accountId is null and so differs from the non-null accountId, which
    // returns false; past this check verified is smart-cast to non-null.
    if (
        !hasPersistedToken ||
        snapshotGeneration != generation ||
        verified?.accountId != accountId ||
        verified.athleteId != athleteId
    ) return false
    // A demo SignedIn session is refused; OfflineCached must also match generation and both ids;
    // every other state is refused.
    return when (state) {
        is SessionState.SignedIn ->
            !state.isDemo && state.account.id == accountId
        is SessionState.OfflineCached ->
            state.sessionGeneration == generation &&
                state.identity.accountId == accountId &&
                state.identity.athleteId == athleteId
        else -> false
    }
}

/**
 * Only SignedIn may drain, so an OfflineCached session that may access the owner still cannot
 * drain.
 */
fun mayDrainPrivateCaptureOutbox(
    state: SessionState,
    hasPersistedToken: Boolean,
    snapshotGeneration: Long,
    verified: VerifiedIdentity?,
    accountId: String,
    athleteId: String,
    generation: Long,
): Boolean =
    state is SessionState.SignedIn &&
        mayAccessPrivateCaptureOwner(
            state = state,
            hasPersistedToken = hasPersistedToken,
            snapshotGeneration = snapshotGeneration,
            verified = verified,
            accountId = accountId,
            athleteId = athleteId,
            generation = generation,
        )
