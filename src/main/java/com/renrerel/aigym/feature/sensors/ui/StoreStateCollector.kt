/*
 * Assigns every SensorsUiState a flow emits to a Compose MutableState, so that holder always has
 * the latest collected UI state.
 */
package com.renrerel.aigym.feature.sensors.ui

import androidx.compose.runtime.MutableState

import com.renrerel.aigym.feature.sensors.SensorsUiState

import kotlinx.coroutines.flow.FlowCollector

internal class StoreStateCollector(
    private val storeStateDelegate: MutableState<SensorsUiState>,
) : FlowCollector<SensorsUiState> {
    override suspend fun emit(value: SensorsUiState) {
        storeStateDelegate.value = value
    }
}
