/*
 * Whether a weekly strength value is available, serialized by constant name.
 */
package com.renrerel.aigym.feature.home

import kotlinx.serialization.Serializable

@Serializable
internal enum class WeeklyStrengthState {
    AVAILABLE,
    UNAVAILABLE,
}
