/*
 * Builds RateProvenance from an observation. The delivered rate stays null unless the snapshot
 * confirms a compatible high rate.
 */
@file:JvmName("SensorRateValidatorKt")

package com.renrerel.aigym.telemetry

fun SensorRateObservation.toRateProvenance(
    requestedRateHz: Double?,
    rateCommandAcknowledged: Boolean?,
): RateProvenance = RateProvenance(
    sensorSampleTime = sampleTime,
    confirmedDeliveredRateHz = snapshot.confirmedDeliveredRateHz,
    requestedRateHz = requestedRateHz,
    rateCommandAcknowledged = rateCommandAcknowledged,
)
