/*
 * Time helpers for the estimator: fractional seconds between instants, and adding fractional
 * seconds at nanosecond resolution.
 */
@file:JvmName("LiveImuVerticalEstimatorKt")

package com.renrerel.aigym.telemetry

import java.time.Duration
import java.time.Instant
import kotlin.math.roundToLong

/**
 * Negative spans stay correct: −0.3 s is seconds −1 plus 0.7 s of nanos.
 */
internal fun Instant.secondsSince(start: Instant): Double {
    val duration = Duration.between(start, this)
    return duration.seconds + duration.nano / 1_000_000_000.0
}

/**
 * Rounds to the nearest nanosecond; 0.005 s adds 5,000,000 ns.
 */
internal fun Instant.plusSecondsDouble(seconds: Double): Instant =
    this.plusNanos((seconds * 1_000_000_000.0).roundToLong())
