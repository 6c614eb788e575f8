package com.renrerel.aigym.core.navigation

import com.renrerel.aigym.core.app.AppComposition
import com.renrerel.aigym.core.session.SessionStore
import kotlinx.coroutines.CoroutineScope

/**
 * Revalidate the person reported by an already-open offline-cached session,
 * using the home coordinator's [verifyOfflineCachedOwner] as the resolver.
 * Coroutine-scope extension, not a suspend fun, so it can be launched
 * directly as a block.
 */
internal fun revalidateOfflineCachedAction(
    store: SessionStore,
    composition: AppComposition,
): suspend CoroutineScope.() -> Unit = {
    store.revalidateOfflineCached(composition.homeCoordinator::verifyOfflineCachedOwner)
}
