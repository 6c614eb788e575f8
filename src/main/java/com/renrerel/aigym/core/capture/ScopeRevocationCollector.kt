package com.renrerel.aigym.core.capture

import com.renrerel.aigym.feature.sensors.SensorsControllerState
import kotlinx.coroutines.flow.FlowCollector

/** Revokes the feature once the sensors controller is no longer open for the feature's scope. */
internal class ScopeRevocationCollector(
    private val feature: RealCaptureFeature,
) : FlowCollector<SensorsControllerState> {
    override suspend fun emit(value: SensorsControllerState) {
        // Revoke runs on every emission that is not Open or carries another scope, not only the
        // first.
        if (value !is SensorsControllerState.Open || value.scope != feature.scope) {
            feature.revoke()
        }
    }
}
