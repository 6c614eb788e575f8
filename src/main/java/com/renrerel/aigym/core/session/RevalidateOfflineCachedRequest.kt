/*
 * Bundles the epoch, generation, token and verified identity needed to revalidate an identity held
 * in the offline cache.
 */
package com.renrerel.aigym.core.session

data class RevalidateOfflineCachedRequest(
    val epoch: Long,
    val generation: Long,
    val token: String,
    val identity: VerifiedIdentity,
) {
    /**
     * The token is replaced with a placeholder so it never appears in logs or string output.
     */
    override fun toString(): String =
        "Request(epoch=$epoch, generation=$generation, token=<redacted>, identity=$identity)"
}
