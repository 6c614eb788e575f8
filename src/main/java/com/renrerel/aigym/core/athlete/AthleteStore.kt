/*
 * Holds the athlete list and the selected athlete as observable state flows, guarded by one lock
 * and tied to a session generation. Each refresh fetches from an AthleteGateway outside the lock.
 * It then rechecks the caller's generation under the lock before writing, so results fetched for a
 * generation that no longer matches are dropped. invalidateForSessionGeneration sets the new
 * generation and clears both flows. refreshVerifiedSelf also binds the account to the single
 * non-archived self athlete through a VerifiedIdentityAuthority, and resolveCachedSelf reads that
 * binding back.
 */
package com.renrerel.aigym.core.athlete

import com.renrerel.aigym.core.network.AthleteRead
import com.renrerel.aigym.core.session.ScopeInvalidator
import com.renrerel.aigym.core.session.VerifiedIdentityAuthority
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

class AthleteStore : ScopeInvalidator {
    sealed interface VerifiedSelfResult {
        data class Verified(val athlete: AthleteRead) : VerifiedSelfResult
        data class Rejected(val reason: Rejection) : VerifiedSelfResult
    }

    enum class Rejection { NoSelfAthlete, AmbiguousSelfAthlete, StaleScope }

    private val stateLock = Any()
    /**
     * Changes only in invalidateForSessionGeneration; every write first compares the caller's
     * generation with it under stateLock.
     */
    private var generation = 0L

    private val mutableAthletes = MutableStateFlow<List<AthleteRead>>(emptyList())
    val athletes: StateFlow<List<AthleteRead>> = mutableAthletes.asStateFlow()

    private val mutableSelected = MutableStateFlow<AthleteRead?>(null)
    val selected: StateFlow<AthleteRead?> = mutableSelected.asStateFlow()

    suspend fun refresh(api: AthleteGateway, expectedGeneration: Long) {
        // Default discovery uses include_archived=false.
        val list = api.list(expectedSessionGeneration = expectedGeneration)
        synchronized(stateLock) {
            // The fetch above suspends without the lock, so an invalidation during it makes this
            // return and leaves the cleared state in place.
            if (expectedGeneration != generation) return

            mutableAthletes.value = list
            // Picks the first non-archived self athlete, e.g. [archived self A, self B] selects B;
            // with none, the list shows but selected is null.
            mutableSelected.value = list.firstOrNull { it.isSelf && !it.isArchived }
        }
    }

    suspend fun refreshVerifiedSelf(
        gateway: AthleteGateway,
        sessionGeneration: Long,
        accountId: String,
        verifiedIdentity: VerifiedIdentityAuthority?,
    ): VerifiedSelfResult {
        val list = gateway.list(expectedSessionGeneration = sessionGeneration)
        val selfAthletes = list.filter { it.isSelf && !it.isArchived }

        // Two or more non-archived self athletes clear both flows, and no identity is recorded.
        if (selfAthletes.size > 1) {
            synchronized(stateLock) {
                if (sessionGeneration != generation) {
                    return VerifiedSelfResult.Rejected(Rejection.StaleScope)
                }
                mutableAthletes.value = emptyList()
                mutableSelected.value = null
            }
            return VerifiedSelfResult.Rejected(Rejection.AmbiguousSelfAthlete)
        }

        val selected = selfAthletes.singleOrNull()
        // With no self athlete, the list is published but nothing is selected or recorded.
        if (selected == null) {
            synchronized(stateLock) {
                if (sessionGeneration != generation) {
                    return VerifiedSelfResult.Rejected(Rejection.StaleScope)
                }
                mutableAthletes.value = list
                mutableSelected.value = null
            }
            return VerifiedSelfResult.Rejected(Rejection.NoSelfAthlete)
        }

        // Checked before touching the authority so an outdated call records no identity for an old
        // generation.
        val staleBeforeWrite = synchronized(stateLock) { sessionGeneration != generation }
        if (staleBeforeWrite) return VerifiedSelfResult.Rejected(Rejection.StaleScope)

        // Only a verified single self-athlete binds account->athlete for this generation.
        verifiedIdentity?.let {
            val prev = it.cachedVerifiedIdentity()
            // A cached binding for another account or athlete is cleared first; a matching one is
            // simply recorded again.
            if (prev != null && (prev.accountId != accountId || prev.athleteId != selected.id)) {
                it.clearVerifiedIdentity()
            }
            it.recordVerifiedIdentity(accountId, selected.id, sessionGeneration)
        }

        synchronized(stateLock) {
            // Rechecked because the lock is not held while the authority is updated; an
            // invalidation in between leaves the identity recorded but the flows untouched.
            if (sessionGeneration != generation) {
                return VerifiedSelfResult.Rejected(Rejection.StaleScope)
            }
            mutableAthletes.value = list
            mutableSelected.value = selected
        }
        return VerifiedSelfResult.Verified(selected)
    }

    suspend fun resolveCachedSelf(
        authority: VerifiedIdentityAuthority,
        accountId: String,
        sessionGeneration: Long,
    ): String? {
        // Returns the cached athlete id only if the generation matches at both checks and the
        // binding is for accountId with a non-blank id; otherwise null.
        val staleAtStart = synchronized(stateLock) { sessionGeneration != generation }
        if (staleAtStart) return null

        val cached = authority.cachedVerifiedIdentity() ?: return null
        if (cached.accountId != accountId || cached.athleteId.isBlank()) return null

        // Checked again because the generation can change while the authority is read outside the
        // lock.
        val staleBeforeUse = synchronized(stateLock) { sessionGeneration != generation }
        if (staleBeforeUse) return null

        return cached.athleteId
    }

    override fun invalidateForSessionGeneration(generation: Long) {
        synchronized(stateLock) {
            // Setting the generation and clearing both flows in one locked step keeps any refresh
            // from writing between them.
            this.generation = generation
            mutableAthletes.value = emptyList()
            mutableSelected.value = null
        }
    }
}
