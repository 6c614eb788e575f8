/*
 * Immutable pose value holding two Doubles, an optional motion and a required phase.
 */
package com.renrerel.aigym.telemetry

data class LiveLiftPose(
    val travel: Double,
    val grip: Double,
    val motion: LiveLiftMotion?,
    val phase: LiveLiftPhase
) {
    companion object {
        /**
         * Shared instance; data-class equality makes any pose with these four values equal it.
         */
        val RACKED = LiveLiftPose(
            travel = 1.0,
            grip = 0.0,
            motion = null,
            phase = LiveLiftPhase.RESTING
        )
    }
}
