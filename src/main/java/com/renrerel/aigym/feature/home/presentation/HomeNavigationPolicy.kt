/*
 * Fixes the home screen's main destination and overflow menu order, and decides where to go after
 * the sensors screen.
 */
package com.renrerel.aigym.feature.home.presentation

internal object HomeNavigationPolicy {
    val primaryDestination: AuthenticatedRoute = AuthenticatedRoute.Measurements
    val overflowEntries: List<HomeOverflowEntry> = listOf(
        HomeOverflowEntry.Measurements,
        HomeOverflowEntry.Sensors,
        HomeOverflowEntry.Profile,
    )

    /**
     * True only from Summary with the status exactly "COMPLETED", so a null or any other status
     * gives false.
     */
    fun shouldShowMeasurementListOnHomeEntry(
        origin: AuthenticatedRoute,
        selectedStatus: String?,
    ): Boolean = origin == AuthenticatedRoute.Summary && selectedStatus == "COMPLETED"

    /**
     * Both branches open Measurements. When sensors will return to Measurements, the existing
     * measurement origin is kept for both routes. Otherwise the sensors return route fills both.
     */
    fun continueFromSensors(
        sensorsReturnRoute: AuthenticatedRoute,
        measurementOrigin: AuthenticatedRoute,
    ): SensorContinueNavigation = if (sensorsReturnRoute == AuthenticatedRoute.Measurements) {
        SensorContinueNavigation(
            destination = AuthenticatedRoute.Measurements,
            returnRoute = measurementOrigin,
            measurementOrigin = measurementOrigin,
        )
    } else {
        SensorContinueNavigation(
            destination = AuthenticatedRoute.Measurements,
            returnRoute = sensorsReturnRoute,
            measurementOrigin = sensorsReturnRoute,
        )
    }
}
