/*
 * Provides in-memory versions of the credential vault, the auth gateway and the demo account for
 * session tests. MemoryVault holds one VaultRead tagged with an epoch. ScriptedAuthGateway records
 * every email it receives and throws a preset failure when one is set.
 */
package com.renrerel.aigym.core.session

import com.renrerel.aigym.core.network.ApiException
import com.renrerel.aigym.core.network.TokenResponse
import com.renrerel.aigym.core.network.UserRead

/** Test doubles for the session layer: a vault in memory and a scripted auth gateway. */
class MemoryVault : CredentialVault {
    var stored: VaultRead = VaultRead.Empty

    override suspend fun read(): VaultRead = stored
    override suspend fun writeRealToken(token: String, epoch: Long) { stored = VaultRead.RealToken(token, epoch) }
    override suspend fun writeDemo(epoch: Long) { stored = VaultRead.Demo(epoch) }
    override suspend fun clearIfOwnedBy(epoch: Long) {
        // Reads the epoch of a stored real token or demo entry. For Empty the owner is null, so
        // nothing is cleared, and a call with an older epoch leaves a newer entry in place.
        val owner = (stored as? VaultRead.RealToken)?.epoch ?: (stored as? VaultRead.Demo)?.epoch
        if (owner == epoch) stored = VaultRead.Empty
    }
}

class ScriptedAuthGateway : AuthGateway {
    val logins = mutableListOf<String>()
    val registrations = mutableListOf<String>()
    /**
     * When set, login and register record the email first and then throw, so tests can count
     * attempts that failed.
     */
    var failure: ApiException? = null

    override suspend fun login(email: String, password: String): TokenResponse {
        logins += email
        failure?.let { throw it }
        // Every successful login returns token-1, the value HTTP tests expect after Bearer.
        return TokenResponse("token-1")
    }

    override suspend fun register(email: String, password: String): UserRead {
        registrations += email
        failure?.let { throw it }
        return user(email)
    }

    override suspend fun currentUser(): UserRead = user("a@b.ru")
}

/**
 * Builds a user with a completed profile; callers vary only the email and the id.
 */
fun user(email: String, id: String = "user-1") =
    UserRead(id, email, "STRENGTH", "MALE", "MEDIUM", 1.5, 80.0, isProfileCompleted = true)

object TestDemoAccount : DemoAccountProvider {
    override val account = user("demo@aigym.app", id = "demo")
}
