/*
 * Three-value enum used as LiveLiftPose.phase, with RACKED set to RESTING.
 */
package com.renrerel.aigym.telemetry

enum class LiveLiftPhase {
    RESTING,
    TOP,
    BOTTOM
}
