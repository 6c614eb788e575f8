/*
 * Immutable record that ties one frame to its receipt time, its notification counter and its
 * position within that notification. Sensor sequence, rate and response details are nullable.
 */
package com.renrerel.aigym.telemetry

import java.time.Instant

data class PacketProvenance(
    val receivedAt: Instant,
    val notificationIndex: ULong,
    val frameIndexInNotification: Int,
    val sensorSequence: UShort?,
    val sensorSampleTime: Instant?,
    val confirmedRateHz: Double?,
    val requestedRateHz: Double?,
    val rateCommandAcknowledged: Boolean?,
    val heightResponseReceivedAt: Instant?,
    val heightResponseIndex: ULong?,
    val quaternionResponseReceivedAt: Instant?,
    val quaternionResponseIndex: ULong?
)
