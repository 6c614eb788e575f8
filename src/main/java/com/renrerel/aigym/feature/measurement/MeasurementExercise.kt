/*
 * Names the measurable lifts; each converts to the network type sharing its constant name, which
 * valueOf requires.
 */
package com.renrerel.aigym.feature.measurement

import com.renrerel.aigym.core.network.RawExerciseType
import kotlinx.serialization.Serializable

@Serializable
enum class MeasurementExercise {
    BENCH_PRESS,
    DEADLIFT,
}

fun MeasurementExercise.toRawExerciseType(): RawExerciseType = RawExerciseType.valueOf(name)
