/*
 * Enumerates the status values a SensorKit can carry, serialized by constant name.
 */
package com.renrerel.aigym.feature.sensors

import kotlinx.serialization.Serializable

@Serializable
enum class SensorKitStatus {
    ACTIVE,
    ARCHIVED,
}
