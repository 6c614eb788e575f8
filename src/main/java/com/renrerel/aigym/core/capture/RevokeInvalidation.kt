/*
 * Wraps a capture feature as a suspending scope callback that invalidates its coordinator's
 * authorization, ignoring the given scope.
 */
package com.renrerel.aigym.core.capture

import kotlinx.coroutines.CoroutineScope

private class RevokeInvalidation(
    private val feature: RealCaptureFeature,
) : suspend (CoroutineScope) -> Unit {
    override suspend operator fun invoke(scope: CoroutineScope) {
        feature.coordinator.invalidateAuthorization()
    }
}
