/*
 * Asks the equipment store to load data for one scope, suspending until it returns.
 */
package com.renrerel.aigym.feature.home.presentation

import com.renrerel.aigym.feature.settings.equipment.EquipmentStore

internal suspend fun loadEquipmentForScope(
    equipmentStore: EquipmentStore,
    scope: EquipmentStore.Scope
) {
    equipmentStore.load(scope)
}
