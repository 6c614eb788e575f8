/*
 * Outcome of an equipment load: no stored profile, or the profile read.
 */
package com.renrerel.aigym.feature.settings.equipment

sealed interface EquipmentLoadResult {
    data object Absent : EquipmentLoadResult
    data class Profile(val value: EquipmentProfileRead) : EquipmentLoadResult
}
