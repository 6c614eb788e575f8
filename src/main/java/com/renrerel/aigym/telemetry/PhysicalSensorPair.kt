/*
 * Immutable pair of two String identities, one left and one right.
 */
package com.renrerel.aigym.telemetry

data class PhysicalSensorPair(
    val leftIdentity: String,
    val rightIdentity: String
)
