package com.renrerel.aigym.core.navigation

import com.renrerel.aigym.core.session.SessionStore
import kotlinx.coroutines.CoroutineScope

/**
 * App-scope logout: calls [SessionStore.logout] with its default argument,
 * as a coroutine-scope extension rather than a plain `suspend fun`.
 */
internal fun logoutAction(store: SessionStore): suspend CoroutineScope.() -> Unit = {
    store.logout()
}
