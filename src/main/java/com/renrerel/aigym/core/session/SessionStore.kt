/*
 * Keeps the sign-in session: an in-memory token or demo flag, a state flow for observers, a
 * persisted credential vault, and a verified-identity cache bound to a token. Most entry points
 * first take the mutex, bump operationEpoch and generation, clear the token and publish an interim
 * state, then do slow vault or network work outside the lock. Later writes re-take the mutex and
 * apply only if operationEpoch still equals the epoch that operation got, so a superseded
 * operation cannot overwrite a newer one's state. State changes made through commitStateLocked
 * also pass the current generation to every ScopeInvalidator.
 */
package com.renrerel.aigym.core.session

import com.renrerel.aigym.core.network.ApiError
import com.renrerel.aigym.core.network.ApiException
import com.renrerel.aigym.core.network.SessionSnapshotProvider
import com.renrerel.aigym.core.network.UserRead
import java.util.concurrent.CancellationException
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * Implements SessionSnapshotProvider and VerifiedIdentityAuthority; vault entries are written
 * tagged with the epoch of the operation that wrote them.
 */
class SessionStore(
    private val tokenStore: CredentialVault,
    private val auth: AuthGateway,
    private val demoAccountProvider: DemoAccountProvider,
    private val scopeInvalidators: Set<ScopeInvalidator> = emptySet(),
    private val verifiedIdentityCache: VerifiedIdentityCache = NoVerifiedIdentityCache,
) : SessionSnapshotProvider, VerifiedIdentityAuthority {
    /**
     * Verdict from the caller's check in revalidateOfflineCached: Verified promotes OfflineCached
     * to SignedIn, RetainOffline leaves the state alone, and Reject logs out the captured
     * generation.
     */
    enum class OfflineRevalidation {
        Verified,
        RetainOffline,
        Reject,
    }

    /**
     * Starts as Restoring, so observers see a pending session until restore() or another operation
     * commits a state.
     */
    private val mutableState = MutableStateFlow<SessionState>(SessionState.Restoring)
    private val mutex = Mutex()
    // operationEpoch orders in-flight operations, generation versions the session seen
    // by callers; both, like token and isDemo, are read and written under mutex.
    private var operationEpoch: Long = 0L
    /**
     * In-memory copy of the real access token; null while signed out, in demo, or between an
     * operation starting and commitRealToken succeeding.
     */
    private var token: String? = null
    private var isDemo: Boolean = false
    private var generation: Long = 0L
    /**
     * Read-only view; writes go through commitStateLocked or the promotion in
     * revalidateOfflineCached.
     */
    val state: StateFlow<SessionState> = mutableState.asStateFlow()

    /**
     * Rebuilds the session from the vault: Restoring is published first, the persisted entry then
     * picks the outcome, and a real token is confirmed with the server in loadCurrentUser.
     */
    suspend fun restore() {
        val epoch = beginOperation()
        try {
            when (val read = tokenStore.read()) {
                VaultRead.Empty -> commitState(epoch, SessionState.SignedOut)
                is VaultRead.Unavailable -> commitState(
                    epoch,
                    SessionState.RestoreUnavailable(hasVerifiedIdentity = false),
                )
                is VaultRead.Demo -> if (commitDemo(epoch)) {
                    // Reached only when commitDemo still owned the epoch; otherwise a newer
                    // operation has taken over and nothing is published.
                    commitState(epoch, SessionState.SignedIn(demoAccountProvider.account, isDemo = true))
                }
                is VaultRead.RealToken -> if (commitRealToken(epoch, read.token)) {
                    // loadCurrentUser chooses between SignedIn, OfflineCached and
                    // RestoreUnavailable; if commitRealToken lost the epoch, nothing further
                    // happens.
                    loadCurrentUser(epoch)
                }
            }
        } catch (_: CredentialVaultException) {
            // Vault failures while reading or writing end as RestoreUnavailable without a verified
            // identity; commitState drops this if the epoch has moved on.
            commitState(epoch, SessionState.RestoreUnavailable(hasVerifiedIdentity = false))
        } catch (error: CancellationException) {
            // Settles the state before rethrowing, so a cancelled restore does not stay in
            // Restoring.
            settleCancellation(epoch)
            throw error
        }
    }

    suspend fun retryRestore() {
        // Runs the full restore, so it bumps the generation and invalidates scopes again.
        restore()
    }

    /** Rechecks an offline-cached session with the server; returns the user only if the session did not change meanwhile. */
    suspend fun revalidateOfflineCached(
        verifySameSelfAthlete: suspend (
            UserRead,
            VerifiedIdentity,
            Long,
        ) -> OfflineRevalidation,
    ): UserRead? {
        // Values captured under the lock so the Verified branch can check, after the unlocked
        // network call, that no operation, token change or identity change happened in between.
        class Request(
            val epoch: Long,
            val generation: Long,
            val token: String,
            val identity: VerifiedIdentity,
        )

        val request = mutex.withLock {
            /**
             * Only an OfflineCached session that holds a token qualifies; any other state returns
             * null without a network call.
             */
            val cached = mutableState.value as? SessionState.OfflineCached ?: return null
            val currentToken = token ?: return null
            Request(operationEpoch, generation, currentToken, cached.identity)
        }
        return try {
            // Runs outside the mutex so other operations are not blocked during the network call.
            val read = auth.currentUser()
            // A different account ID is rejected without asking the callback.
            val revalidation = if (read.id != request.identity.accountId) {
                OfflineRevalidation.Reject
            } else {
                verifySameSelfAthlete(read, request.identity, request.generation)
            }
            when (revalidation) {
                OfflineRevalidation.RetainOffline -> null
                OfflineRevalidation.Reject -> {
                    // The captured generation turns this into a no-op if the session has already
                    // moved to a newer generation.
                    logout(expectedGeneration = request.generation)
                    null
                }
                // Re-checks all four captured values; e.g. a login that started during the network
                // call bumps operationEpoch and generation, so the result is dropped and null is
                // returned.
                OfflineRevalidation.Verified -> mutex.withLock {
                    val current = mutableState.value as? SessionState.OfflineCached
                    if (
                        operationEpoch == request.epoch &&
                        generation == request.generation &&
                        token == request.token &&
                        current?.identity == request.identity
                    ) {
                        // Written directly rather than through commitStateLocked, so generation
                        // stays the same and no scope invalidator is called.
                        mutableState.value = SessionState.SignedIn(read, isDemo = false)
                        read
                    } else {
                        null
                    }
                }
            }
        } catch (error: CancellationException) {
            // Rethrown ahead of the generic catch below, because CancellationException is itself
            // an Exception.
            throw error
        } catch (error: ApiException) {
            // Only an explicit denial signs out, scoped to the captured generation; other API
            // errors and unexpected exceptions keep the offline session and return null.
            if (isExplicitAuthDenial(error.error)) {
                handleUnauthorized(request.generation)
            }
            null
        } catch (_: Exception) {
            null
        }
    }

    /**
     * Invalidates the current session and publishes SignedOut, then persists the returned token
     * and loads the user; each failure path settles the state before rethrowing.
     */
    suspend fun login(email: String, password: String) {
        val epoch = beginLogin()
        try {
            val response = auth.login(email, password)
            // Only login clears the identity cache here; restore keeps it and lets
            // revalidateCachedAccount decide once the user is known. A false result means another
            // operation took the epoch, which is reported as a cancellation.
            if (!commitRealToken(epoch, response.accessToken, clearIdentityForNewLogin = true)) {
                throw CancellationException("Session scope changed")
            }
            loadCurrentUser(epoch)
        } catch (error: CancellationException) {
            settleCancellation(epoch)
            throw error
        } catch (error: CredentialVaultException) {
            // A vault failure reports RestoreUnavailable instead of the SignedOut or
            // RestoreUnavailable choice made by settleCancellation.
            commitState(epoch, SessionState.RestoreUnavailable(hasVerifiedIdentity = false))
            throw error
        } catch (error: Exception) {
            // settleCancellation gives SignedOut when no token was committed yet, e.g. auth.login
            // failed, and RestoreUnavailable once a token is held.
            settleCancellation(epoch)
            throw error
        }
    }

    /**
     * Creates the account but commits no token: the session is signed out and invalidated first,
     * and the result is returned only if no other operation started meanwhile; errors from
     * auth.register propagate with the state left at SignedOut.
     */
    suspend fun register(email: String, password: String): UserRead {
        val epoch = beginAttempt()
        val read = auth.register(email, password)
        if (!isOperationCurrent(epoch)) throw CancellationException("Session scope changed")
        return read
    }

    /**
     * Persists the demo marker, then publishes the demo account as SignedIn; a vault failure gives
     * RestoreUnavailable and is rethrown.
     */
    suspend fun enterDemo() {
        val epoch = beginOperation()
        try {
            if (!commitDemo(epoch)) throw CancellationException("Session scope changed")
            commitState(epoch, SessionState.SignedIn(demoAccountProvider.account, isDemo = true))
        } catch (error: CancellationException) {
            settleCancellation(epoch)
            throw error
        } catch (error: CredentialVaultException) {
            commitState(epoch, SessionState.RestoreUnavailable(hasVerifiedIdentity = false))
            throw error
        }
    }

    /**
     * Returns false only when expectedGeneration is given and no longer current; otherwise it
     * returns true, even if a newer operation supersedes the clean-up before it commits.
     */
    suspend fun logout(expectedGeneration: Long? = null): Boolean {
        val expected = beginLogout(expectedGeneration) ?: return false
        // Once beginLogout has cleared the in-memory token, the vault and identity clean-up and
        // the final state still run even if the caller is cancelled.
        withContext(NonCancellable) {
            try {
                mutex.withLock {
                    // If another operation started after beginLogout, the vault and state are left
                    // to it.
                    if (operationEpoch == expected) {
                        // clearIfOwnedBy receives the epoch stored with the entry just read.
                        when (val read = tokenStore.read()) {
                            VaultRead.Empty -> Unit
                            is VaultRead.RealToken -> tokenStore.clearIfOwnedBy(read.epoch)
                            is VaultRead.Demo -> tokenStore.clearIfOwnedBy(read.epoch)
                            is VaultRead.Unavailable -> {
                                clearVerifiedIdentityQuietly()
                                commitStateLocked(
                                    expected,
                                    SessionState.RestoreUnavailable(hasVerifiedIdentity = false),
                                )
                                // Skips the SignedOut commit below; the identity was already
                                // cleared.
                                return@withLock
                            }
                        }
                        clearVerifiedIdentityQuietly()
                        commitStateLocked(expected, SessionState.SignedOut)
                    }
                }
            } catch (_: CredentialVaultException) {
                // This catch sits outside withLock, so commitState can take the mutex again here.
                clearVerifiedIdentityQuietly()
                commitState(expected, SessionState.RestoreUnavailable(hasVerifiedIdentity = false))
            }
        }
        return true
    }

    /**
     * Reads all three fields under one lock, so token, generation and demo flag come from the same
     * session.
     */
    override suspend fun snapshot(): SessionSnapshot = mutex.withLock {
        SessionSnapshot(token = token, generation = generation, isDemo = isDemo)
    }

    /**
     * True only while no operation has started since the snapshot that produced this generation.
     */
    override suspend fun isCurrent(generation: Long): Boolean = hasGeneration(generation)

    /**
     * Runs at most once per generation. The generation bump below makes repeated unauthorized
     * responses for the same session no-ops. NonCancellable lets the sign-out finish once the
     * generation is bumped, as a cancelled caller would leave the session SignedIn without a token.
     */
    override suspend fun handleUnauthorized(expectedGeneration: Long): Unit = withContext(NonCancellable) {
        // Stays null unless this call took over the session, so the vault-failure catch commits
        // nothing for a stale generation.
        var epoch: Long? = null
        try {
            mutex.withLock {
                if (generation == expectedGeneration) {
                    // Unlike the begin functions, no interim state is published; the next state
                    // comes straight from the vault read.
                    operationEpoch += 1
                    epoch = operationEpoch
                    token = null
                    isDemo = false
                    generation += 1
                    when (val read = tokenStore.read()) {
                        VaultRead.Empty -> commitStateLocked(operationEpoch, SessionState.SignedOut)
                        is VaultRead.RealToken -> {
                            tokenStore.clearIfOwnedBy(read.epoch)
                            commitStateLocked(operationEpoch, SessionState.SignedOut)
                        }
                        is VaultRead.Demo -> {
                            tokenStore.clearIfOwnedBy(read.epoch)
                            commitStateLocked(operationEpoch, SessionState.SignedOut)
                        }
                        is VaultRead.Unavailable -> commitStateLocked(
                            operationEpoch,
                            SessionState.RestoreUnavailable(hasVerifiedIdentity = false),
                        )
                    }
                    // Runs after every vault branch, Unavailable included.
                    clearVerifiedIdentityQuietly()
                }
            }
        } catch (_: CredentialVaultException) {
            clearVerifiedIdentityQuietly()
            epoch?.let {
                commitState(it, SessionState.RestoreUnavailable(hasVerifiedIdentity = false))
            }
        }
    }

    /**
     * Starts restore or demo entry by dropping everything session-bound and publishing Restoring;
     * the returned epoch is the key that later commits must match. commitStateLocked always
     * applies here because the epoch was just set.
     */
    private suspend fun beginOperation(): Long = mutex.withLock {
        operationEpoch += 1
        val epoch = operationEpoch
        generation += 1
        token = null
        isDemo = false
        commitStateLocked(epoch, SessionState.Restoring)
        operationEpoch
    }

    /**
     * Same steps as beginOperation, but a non-null expectedGeneration that no longer matches
     * returns null without changing anything.
     */
    private suspend fun beginLogout(expectedGeneration: Long?): Long? = mutex.withLock {
        if (expectedGeneration != null && generation != expectedGeneration) return@withLock null
        operationEpoch += 1
        val epoch = operationEpoch
        generation += 1
        token = null
        isDemo = false
        commitStateLocked(epoch, SessionState.Restoring)
        operationEpoch
    }

    // Registration goes through the same scope-invalidating path as login.
    private suspend fun beginAttempt(): Long = beginLogin()

    /**
     * Starts a login attempt: invalidates the current session scope and shows
     * SignedOut while the attempt runs.
     */
    private suspend fun beginLogin(): Long = mutex.withLock {
        operationEpoch += 1
        val epoch = operationEpoch
        generation += 1
        token = null
        isDemo = false
        commitStateLocked(epoch, SessionState.SignedOut)
        operationEpoch
    }

    /**
     * The vault entry is written first, tagged with the epoch; if the write throws, token stays
     * null and isDemo false as the begin function left them. Returns false when another operation
     * holds the epoch.
     */
    private suspend fun commitRealToken(
        expected: Long,
        newToken: String,
        clearIdentityForNewLogin: Boolean = false,
    ): Boolean = mutex.withLock {
        if (operationEpoch != expected) return@withLock false
        if (clearIdentityForNewLogin) clearVerifiedIdentityQuietly()
        tokenStore.writeRealToken(newToken, expected)
        if (operationEpoch != expected) return@withLock false
        token = newToken
        isDemo = false
        true
    }

    /**
     * Demo sessions carry no token and keep no verified identity, so the cache is cleared once the
     * demo marker is stored.
     */
    private suspend fun commitDemo(expected: Long): Boolean = mutex.withLock {
        if (operationEpoch != expected) return@withLock false
        tokenStore.writeDemo(expected)
        if (operationEpoch != expected) return@withLock false
        token = null
        isDemo = true
        clearVerifiedIdentityQuietly()
        true
    }

    /**
     * Confirms the token with the server. On success the cached identity is checked against the
     * returned account before SignedIn; on a transport failure an identity bound to the current
     * token gives OfflineCached; other API errors give RestoreUnavailable.
     */
    private suspend fun loadCurrentUser(expected: Long) {
        try {
            val read = auth.currentUser()
            revalidateCachedAccount(expected, read.id)
            commitState(expected, SessionState.SignedIn(read, isDemo = false))
        } catch (error: CancellationException) {
            settleCancellation(expected)
            throw error
        } catch (error: ApiException) {
            if (error.error is ApiError.Transport) {
                cachedIdentityForCurrentToken(expected)?.let { identity ->
                    commitOfflineCached(expected, identity)
                    // Returns from loadCurrentUser, skipping the RestoreUnavailable commit below.
                    return
                }
            }
            // Unauthorized or 403 also drops the verified identity; other errors keep it.
            if (isExplicitAuthDenial(error.error)) clearVerifiedIdentity()
            commitState(
                expected,
                SessionState.RestoreUnavailable(hasVerifiedIdentity = true),
            )
        }
    }

    /**
     * Gives an identity only for SignedIn or OfflineCached; any other state returns null without
     * reading the cache.
     */
    override suspend fun cachedVerifiedIdentity(): VerifiedIdentity? = mutex.withLock {
        when (mutableState.value) {
            is SessionState.SignedIn, is SessionState.OfflineCached -> cachedIdentityLocked()
            else -> null
        }
    }

    override suspend fun recordVerifiedIdentity(
        accountId: String,
        athleteId: String,
        expectedGeneration: Long,
    ): Boolean {
        // Blank, overlong or multi-line IDs are rejected before taking the lock.
        if (!isRecordableId(accountId) || !isRecordableId(athleteId)) return false
        return mutex.withLock {
            if (
                mutableState.value !is SessionState.SignedIn ||
                isDemo ||
                generation != expectedGeneration
            ) {
                // Only the current, non-demo SignedIn session of the expected generation may record.
                return@withLock false
            }
            val currentToken = token ?: return@withLock false
            try {
                // Binding the identity to the current token lets cachedIdentityLocked discard it
                // once the token changes.
                verifiedIdentityCache.write(
                    TokenBinding.of(currentToken),
                    VerifiedIdentity(accountId, athleteId, System.currentTimeMillis()),
                )
                true
            } catch (error: CancellationException) {
                throw error
            } catch (_: Exception) {
                // A failed write only reports false; the session state is left as it is.
                false
            }
        }
    }

    override suspend fun clearVerifiedIdentity() {
        // Takes the lock; the Quietly variant is for callers that already hold it.
        mutex.withLock { clearVerifiedIdentityQuietly() }
    }

    /**
     * Clears the cache when it belongs to another token or account, e.g. a cached identity for
     * account A while the server now reports B. A superseded epoch, demo session, missing token or
     * unreadable cache leaves it as is.
     */
    private suspend fun revalidateCachedAccount(expected: Long, accountId: String) {
        mutex.withLock {
            if (operationEpoch != expected || isDemo) return@withLock
            val currentToken = token ?: return@withLock
            val cached = readIdentityCache() ?: return@withLock
            if (
                cached.binding != TokenBinding.of(currentToken) ||
                cached.identity.accountId != accountId
            ) {
                clearVerifiedIdentityQuietly()
            }
        }
    }

    private suspend fun cachedIdentityForCurrentToken(expected: Long): VerifiedIdentity? =
        mutex.withLock {
            if (operationEpoch != expected) null else cachedIdentityLocked()
        }

    /**
     * Caller must hold the mutex. An identity bound to a different token is stale and is cleared
     * when found.
     */
    private suspend fun cachedIdentityLocked(): VerifiedIdentity? {
        if (isDemo) return null
        val currentToken = token ?: return null
        val cached = readIdentityCache() ?: return null
        return if (cached.binding == TokenBinding.of(currentToken)) {
            cached.identity
        } else {
            clearVerifiedIdentityQuietly()
            null
        }
    }

    /**
     * The OfflineCached state records the generation at commit time.
     */
    private suspend fun commitOfflineCached(expected: Long, identity: VerifiedIdentity) {
        mutex.withLock {
            if (operationEpoch == expected) {
                commitStateLocked(
                    expected,
                    SessionState.OfflineCached(identity, sessionGeneration = generation),
                )
            }
        }
    }

    // Read failures yield null; the cache is left untouched.
    private suspend fun readIdentityCache(): IdentityCacheRead.Verified? {
        val read = try {
            verifiedIdentityCache.read()
        } catch (error: CancellationException) {
            throw error
        } catch (_: Exception) {
            return null
        }
        // Any result other than Verified counts as no identity.
        return read as? IdentityCacheRead.Verified
    }

    /**
     * Does not take the mutex, so it can run inside locked sections.
     */
    private suspend fun clearVerifiedIdentityQuietly() {
        try {
            verifiedIdentityCache.clear()
        } catch (error: CancellationException) {
            throw error
        } catch (_: Exception) {
            // Cleanup failures are ignored.
            Unit
        }
    }

    /**
     * e.g. "acct-1" passes, while an empty or all-space ID, a 257-character ID, or one containing
     * a line break fails.
     */
    private fun isRecordableId(value: String): Boolean =
        value.isNotBlank() && value.length <= 256 && value.none { it == '\n' || it == '\r' }

    /**
     * Unauthorized always counts; BadRequest or ClientRejection count only with status 403, so a
     * ClientRejection with 404 does not.
     */
    private fun isExplicitAuthDenial(error: ApiError): Boolean = when (error) {
        is ApiError.Unauthorized -> true
        is ApiError.BadRequest -> error.statusCode == HTTP_FORBIDDEN
        else -> error is ApiError.ClientRejection && error.statusCode == HTTP_FORBIDDEN
    }

    private suspend fun commitState(expected: Long, state: SessionState) {
        mutex.withLock { commitStateLocked(expected, state) }
    }
    private suspend fun hasGeneration(expectedGeneration: Long): Boolean =
        mutex.withLock { generation == expectedGeneration }

    private suspend fun isOperationCurrent(expected: Long): Boolean =
        mutex.withLock { operationEpoch == expected }

    /**
     * NonCancellable lets a cancelled coroutine still take the mutex. If the epoch is still this
     * operation's, no token and no demo gives SignedOut, otherwise RestoreUnavailable; e.g. a
     * restore cancelled after commitDemo gives RestoreUnavailable.
     */
    private suspend fun settleCancellation(expected: Long) {
        withContext(NonCancellable) {
            mutex.withLock {
                if (operationEpoch == expected) {
                    commitStateLocked(
                        expected,
                        if (token == null && !isDemo) {
                            SessionState.SignedOut
                        } else {
                            SessionState.RestoreUnavailable(hasVerifiedIdentity = true)
                        },
                    )
                }
            }
        }
    }

    /**
     * Caller must hold the mutex. A stale epoch drops the state silently; an applied state
     * notifies every invalidator with the generation current at that moment.
     */
    private fun commitStateLocked(expected: Long, state: SessionState) {
        if (operationEpoch == expected) {
            mutableState.value = state
            scopeInvalidators.forEach { it.invalidateForSessionGeneration(generation) }
        }
    }

    companion object {
        private const val HTTP_FORBIDDEN = 403
    }
}
