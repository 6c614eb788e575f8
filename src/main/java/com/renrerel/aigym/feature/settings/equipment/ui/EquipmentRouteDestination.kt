/*
 * The two screens the equipment settings route can show.
 */
package com.renrerel.aigym.feature.settings.equipment.ui

enum class EquipmentRouteDestination {
    Equipment,
    SensorPosition,
}
