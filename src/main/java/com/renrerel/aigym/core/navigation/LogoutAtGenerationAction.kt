package com.renrerel.aigym.core.navigation

import com.renrerel.aigym.core.session.SessionStore
import kotlinx.coroutines.CoroutineScope

/**
 * Logout that names the generation the caller expects to be active,
 * unlike the app-scope [logoutAction].
 */
internal fun logoutAtGenerationAction(
    store: SessionStore,
    expectedGeneration: Long,
): suspend CoroutineScope.() -> Unit = {
    store.logout(expectedGeneration)
}
