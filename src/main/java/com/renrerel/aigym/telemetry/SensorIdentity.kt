/*
 * Pairs a sensor identifier string with its SensorIdentifierProvenance tag.
 */
package com.renrerel.aigym.telemetry

data class SensorIdentity(
    val value: String,
    val provenance: SensorIdentifierProvenance,
)
