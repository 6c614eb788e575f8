package com.renrerel.aigym.core.capture

import com.renrerel.aigym.feature.home.presentation.AuthenticatedHomeCoordinator

interface ResolvedCaptureScopeProvider {
    /**
     * Non-null, so every call must yield a resolved scope.
     */
    suspend fun current(): AuthenticatedHomeCoordinator.ResolvedScope
}
