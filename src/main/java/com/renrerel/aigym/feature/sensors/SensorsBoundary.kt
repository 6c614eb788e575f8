/*
 * Suspending remote API for sensor kits and an athlete's binding. It lists kits, reads the
 * binding, and creates, swaps or replaces it. Every call carries the session generation the
 * request belongs to.
 */
package com.renrerel.aigym.feature.sensors

import com.renrerel.aigym.feature.home.context.SensorBindingRead
import com.renrerel.aigym.feature.home.context.SensorBindingResult

interface SensorsBoundary {
    suspend fun roster(generation: Long): List<SensorKit>
    suspend fun binding(athleteId: String, generation: Long): SensorBindingResult
    suspend fun create(
        athleteId: String,
        request: SensorBindingCreate,
        generation: Long,
    ): SensorBindingRead
    suspend fun swap(
        athleteId: String,
        request: SensorBindingMutation,
        generation: Long,
    ): SensorBindingRead
    suspend fun replace(
        athleteId: String,
        request: SensorBindingReplace,
        generation: Long,
    ): SensorBindingRead
}
