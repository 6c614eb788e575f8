/*
 * Names the side a sensor sits on, or UNKNOWN.
 */
package com.renrerel.aigym.telemetry

enum class SensorSide { LEFT, RIGHT, UNKNOWN }
