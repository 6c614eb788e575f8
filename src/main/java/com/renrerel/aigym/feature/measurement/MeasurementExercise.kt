package com.renrerel.aigym.feature.measurement

import kotlinx.serialization.Serializable

/**
 * Serialized by constant name, so renaming a constant changes the encoded value.
 */
@Serializable
enum class MeasurementExercise {
    BENCH_PRESS,
    DEADLIFT,
}
