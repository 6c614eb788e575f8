/*
 * Pure boolean rules for when a measurement route needs a workout lease and when a new measurement
 * may start.
 */
package com.renrerel.aigym.feature.measurement

internal fun measurementRouteNeedsWorkoutLease(route: MeasurementRoute, selectedSessionActive: Boolean, hasSelectedLocalDraft: Boolean): Boolean = when (route) {
    MeasurementRoute.List, MeasurementRoute.Summary, is MeasurementRoute.Result -> false
    // Unlike Session, a local draft alone is enough here.
    MeasurementRoute.Weight, MeasurementRoute.Preparation -> selectedSessionActive || hasSelectedLocalDraft
    MeasurementRoute.Session -> selectedSessionActive
}

/**
 * Besides readiness and nothing active, stopping, delivering or unresolved, a start needs either
 * no pending item or a non-terminal one whose delivery failed.
 */
internal fun mayStartAfterPendingMeasurement(
    pendingReady: Boolean,
    hasPending: Boolean,
    pendingTerminal: Boolean,
    deliveryFailed: Boolean,
    activeOrStoppingOrDelivering: Boolean,
    unresolvedArtifact: Boolean,
): Boolean = pendingReady &&
    !activeOrStoppingOrDelivering &&
    !unresolvedArtifact &&
    (!hasPending || (deliveryFailed && !pendingTerminal))
