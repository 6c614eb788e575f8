/*
 * Runs an equipment load and mirrors its progress in a load-status holder.
 */
package com.renrerel.aigym.feature.settings.equipment.ui

import androidx.compose.runtime.MutableState

import com.renrerel.aigym.feature.settings.equipment.EquipmentStore

internal suspend fun MutableState<LoadPresentation>.load(
    store: EquipmentStore,
    expectedScope: EquipmentStore.Scope,
    initialDraft: MutableState<EquipmentStore.Draft?>,
) {
    // Set before the suspending call so observers see Loading for the whole load. The status from
    // performExplicitLoad replaces it afterwards, and any draft the loader passes to the callback
    // is written into initialDraft.
    value = LoadPresentation.Loading
    val loadedState = performExplicitLoad(store, expectedScope) { initialDraft.value = it }
    value = loadedState
}
