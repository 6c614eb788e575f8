/*
 * Mirrors a flow of nullable controller states into a Compose MutableState by assigning each
 * emitted value, null included, so that readers recompose.
 */
package com.renrerel.aigym.feature.sensors.ui

import androidx.compose.runtime.MutableState

import com.renrerel.aigym.feature.sensors.SensorsControllerState

import kotlinx.coroutines.flow.FlowCollector

internal class ControllerStateCollector(
    private val controllerStateDelegate: MutableState<SensorsControllerState?>,
) : FlowCollector<SensorsControllerState?> {
    override suspend fun emit(value: SensorsControllerState?) {
        controllerStateDelegate.value = value
    }
}
