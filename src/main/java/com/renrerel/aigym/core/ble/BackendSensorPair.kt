/*
 * Pairs the left and right sensor hardware identifiers in one value.
 */
package com.renrerel.aigym.core.ble

data class BackendSensorPair(
    val leftHardwareIdentifier: String,
    val rightHardwareIdentifier: String
)
