/*
 * Pairs a sensor side with the serial of the sensor to bind there.
 */
package com.renrerel.aigym.feature.sensors

data class ReplaceBindingIntent(
    val side: SensorSide,
    val sensorSerial: String,
)
