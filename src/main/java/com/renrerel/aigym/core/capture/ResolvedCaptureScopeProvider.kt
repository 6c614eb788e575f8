package com.renrerel.aigym.core.capture

import com.renrerel.aigym.feature.home.presentation.AuthenticatedHomeCoordinator

fun interface ResolvedCaptureScopeProvider {
    /**
     * Null while no scope is resolved.
     */
    suspend fun current(): AuthenticatedHomeCoordinator.ResolvedScope?
}
