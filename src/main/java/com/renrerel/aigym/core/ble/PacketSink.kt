package com.renrerel.aigym.core.ble

import com.renrerel.aigym.telemetry.SensorPacket

/** Receives decoded sensor packets. */
fun interface PacketSink {
    /**
     * This is the single abstract method, so a lambda can serve as a sink.
     */
    fun onPacket(packet: SensorPacket)
}
