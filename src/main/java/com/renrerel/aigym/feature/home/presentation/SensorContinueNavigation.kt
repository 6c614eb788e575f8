package com.renrerel.aigym.feature.home.presentation

/**
 * Holds the route to open after sensors and the routes to pass along with it.
 */
internal data class SensorContinueNavigation(
    val destination: AuthenticatedRoute,
    val returnRoute: AuthenticatedRoute,
    val measurementOrigin: AuthenticatedRoute,
)
