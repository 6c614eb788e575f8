/*
 * Which measure a weekly strength value comes from: load-velocity profile or rep-max personal
 * best.
 */
package com.renrerel.aigym.feature.home

import kotlinx.serialization.Serializable

@Serializable
internal enum class WeeklyStrengthSource {
    LOAD_VELOCITY_PROFILE,
    REP_MAX_PERSONAL_BEST,
}
