/*
 * Forwards each SessionSnapshotProvider call to a provider supplied later through bind, so the
 * binding can be handed out before the real provider exists. bind succeeds only once, and any call
 * made before binding throws IllegalStateException.
 */
package com.renrerel.aigym.core.session

import com.renrerel.aigym.core.network.SessionSnapshotProvider

internal class SessionProviderBinding : SessionSnapshotProvider {
    private var delegate: SessionSnapshotProvider? = null

    fun bind(provider: SessionSnapshotProvider) {
        check(delegate == null) { "Session provider is already bound" }
        delegate = provider
    }

    override suspend fun snapshot(): SessionSnapshot = provider().snapshot()

    override suspend fun isCurrent(generation: Long): Boolean = provider().isCurrent(generation)

    override suspend fun handleUnauthorized(expectedGeneration: Long) {
        provider().handleUnauthorized(expectedGeneration)
    }

    private fun provider(): SessionSnapshotProvider =
        checkNotNull(delegate) { "Session provider is not bound" }
}
