/*
 * Retries a local equipment load with the same steps as load.
 */
package com.renrerel.aigym.feature.settings.equipment.ui

import androidx.compose.runtime.MutableState

import com.renrerel.aigym.feature.settings.equipment.EquipmentStore

internal suspend fun MutableState<LoadPresentation>.retryLocal(
    store: EquipmentStore,
    expectedScope: EquipmentStore.Scope,
    initialDraft: MutableState<EquipmentStore.Draft?>,
) {
    // Reset to Loading first so a previous Failed or WaitingForStore status is cleared while the
    // retry runs. Any draft handed to the callback lands in initialDraft.
    value = LoadPresentation.Loading
    val result = performExplicitLoad(store, expectedScope) { initialDraft.value = it }
    value = result
}
