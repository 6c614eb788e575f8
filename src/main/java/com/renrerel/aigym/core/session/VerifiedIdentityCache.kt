/*
 * Storage contract for a verified identity written under a binding string, with a read that
 * returns an IdentityCacheRead.
 */
package com.renrerel.aigym.core.session

interface VerifiedIdentityCache {

    suspend fun read(): IdentityCacheRead

    suspend fun write(
        binding: String,
        identity: VerifiedIdentity,
    )

    suspend fun clear()
}
