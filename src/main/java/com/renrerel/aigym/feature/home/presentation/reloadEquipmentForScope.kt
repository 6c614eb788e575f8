/*
 * Makes the same equipment store load call as loadEquipmentForScope for the given scope.
 */
package com.renrerel.aigym.feature.home.presentation

import com.renrerel.aigym.feature.settings.equipment.EquipmentStore

internal suspend fun reloadEquipmentForScope(
    equipmentStore: EquipmentStore,
    scope: EquipmentStore.Scope
) {
    equipmentStore.load(scope)
}
