/*
 * Two sources a sensor identifier can be tagged with: HARDWARE or PHONE_LOCAL.
 */
package com.renrerel.aigym.telemetry

enum class SensorIdentifierProvenance {
    HARDWARE,
    PHONE_LOCAL,
}
