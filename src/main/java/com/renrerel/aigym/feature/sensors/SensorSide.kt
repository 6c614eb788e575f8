/*
 * Names the two sensor sides, serialized by constant name.
 */
package com.renrerel.aigym.feature.sensors

import kotlinx.serialization.Serializable

@Serializable
enum class SensorSide {
    LEFT,
    RIGHT,
}
