package com.renrerel.aigym.telemetry

/**
 * Where a packet comes from. Only packets from the physical sensors are recorded and analysed.
 */
enum class CaptureSource {
    PHYSICAL,
}
