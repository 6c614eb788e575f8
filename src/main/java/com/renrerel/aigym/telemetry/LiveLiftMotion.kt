/*
 * Two-value enum that LiveLiftPose stores as a nullable motion, null in RACKED.
 */
package com.renrerel.aigym.telemetry

enum class LiveLiftMotion {
    LOWERING,
    PRESSING
}
