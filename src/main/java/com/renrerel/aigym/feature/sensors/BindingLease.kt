/*
 * Pairs a sensor binding read with a sensor kit as one value.
 */
package com.renrerel.aigym.feature.sensors

import com.renrerel.aigym.feature.home.context.SensorBindingRead

data class BindingLease(
    val binding: SensorBindingRead,
    val kit: SensorKit,
)
