/*
 * Copies each Boolean a flow emits into a Compose MutableState, which composables read for the
 * searching flag.
 */
package com.renrerel.aigym.feature.sensors.ui

import androidx.compose.runtime.MutableState

import kotlinx.coroutines.flow.FlowCollector

internal class SearchingCollector(
    private val searchingDelegate: MutableState<Boolean>,
) : FlowCollector<Boolean> {
    override suspend fun emit(value: Boolean) {
        searchingDelegate.value = value
    }
}
