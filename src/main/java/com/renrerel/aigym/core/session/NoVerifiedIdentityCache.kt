package com.renrerel.aigym.core.session

/** Cache that stores nothing: every read is empty. */
internal object NoVerifiedIdentityCache : VerifiedIdentityCache {
    override suspend fun read(): IdentityCacheRead = IdentityCacheRead.Empty

    /**
     * The write is discarded, so read keeps returning Empty.
     */
    override suspend fun write(binding: String, identity: VerifiedIdentity) = Unit

    override suspend fun clear() = Unit
}
