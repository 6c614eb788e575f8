/*
 * Why a weekly strength value may be missing: no current value, or no comparable history.
 */
package com.renrerel.aigym.feature.home

import kotlinx.serialization.Serializable

@Serializable
internal enum class WeeklyStrengthReason {
    CURRENT_VALUE_UNAVAILABLE,
    NO_COMPARABLE_HISTORY,
}
