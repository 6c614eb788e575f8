package com.renrerel.aigym.core.navigation

import com.renrerel.aigym.core.session.SessionStore
import kotlinx.coroutines.CoroutineScope

/**
 * Retry the store's key restore, as a coroutine-scope extension rather
 * than a plain `suspend fun`.
 */
internal fun retryRestoreAction(store: SessionStore): suspend CoroutineScope.() -> Unit = {
    store.retryRestore()
}
