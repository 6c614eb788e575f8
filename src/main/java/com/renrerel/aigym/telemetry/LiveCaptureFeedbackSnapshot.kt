/*
 * Bundles live capture feedback state; the defaults describe a fresh set with no reps, no velocity
 * loss and a racked pose.
 */
package com.renrerel.aigym.telemetry

data class LiveCaptureFeedbackSnapshot(
    val provisionalRepCount: Int = 0,
    val lastAcceptedRep: LiveCaptureRepObservation? = null,
    val acceptedReps: List<LiveCaptureRepObservation> = emptyList(),
    val velocityLossPercent: Double? = null,
    val liftPose: LiveLiftPose = LiveLiftPose.RACKED,
)
