/*
 * Contract for reading, recording and clearing the verified identity; recording checks against an
 * expected generation and returns a Boolean.
 */
package com.renrerel.aigym.core.session

interface VerifiedIdentityAuthority {

    suspend fun cachedVerifiedIdentity(): VerifiedIdentity?

    suspend fun recordVerifiedIdentity(
        accountId: String,
        athleteId: String,
        expectedGeneration: Long,
    ): Boolean

    suspend fun clearVerifiedIdentity()
}
