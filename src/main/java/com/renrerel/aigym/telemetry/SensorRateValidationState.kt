/*
 * Lists the outcomes a sensor rate check can report, from measuring to stale.
 */
package com.renrerel.aigym.telemetry

enum class SensorRateValidationState {
    MEASURING,
    COMPATIBLE_HIGH_RATE,
    INVALID,
    STALE,
}
