package com.renrerel.aigym.core.navigation

import com.renrerel.aigym.feature.home.presentation.AuthenticatedHomeCoordinator
import kotlinx.coroutines.CoroutineScope

/**
 * Retry the authenticated area's coordinator via
 * [AuthenticatedHomeCoordinator.retry], as a coroutine-scope extension
 * rather than a plain `suspend fun`.
 */
internal fun retryCoordinatorAction(coordinator: AuthenticatedHomeCoordinator): suspend CoroutineScope.() -> Unit = {
    coordinator.retry()
}
