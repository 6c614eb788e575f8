package com.renrerel.aigym.core.session

/** Token storage whose writes and clears are tied to an epoch. */
interface CredentialVault {
    suspend fun read(): VaultRead
    suspend fun writeRealToken(token: String, epoch: Long)
    suspend fun writeDemo(epoch: Long)
    /**
     * Clears only what was written under this epoch.
     */
    suspend fun clearIfOwnedBy(epoch: Long)
}
