package com.renrerel.aigym.core.app

import com.renrerel.aigym.core.capture.ResolvedCaptureScopeProvider
import com.renrerel.aigym.feature.home.presentation.AuthenticatedHomeCoordinator

/** Resolves the current authenticated capture scope from the home coordinator. */
internal class AppCompositionCaptureScopeProvider(
    private val composition: AppComposition,
) : ResolvedCaptureScopeProvider {
    /**
     * Returns the scope value held at call time; nothing here waits for it to change.
     */
    override suspend fun current(): AuthenticatedHomeCoordinator.ResolvedScope? =
        composition.homeCoordinator.resolvedScope.value
}
