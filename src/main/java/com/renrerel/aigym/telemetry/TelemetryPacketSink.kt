/*
 * Receives each raw notification payload along with the instant it arrived.
 */
package com.renrerel.aigym.telemetry

import java.time.Instant

interface TelemetryPacketSink {
    fun onNotification(bytes: ByteArray, receivedAt: Instant)
}
