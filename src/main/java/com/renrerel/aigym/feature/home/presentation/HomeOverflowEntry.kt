/*
 * Lists the home overflow menu items, each with a display title, a string identifier and the route
 * it opens.
 */
package com.renrerel.aigym.feature.home.presentation

internal enum class HomeOverflowEntry(
    val title: String,
    val identifier: String,
    val destination: AuthenticatedRoute,
) {
    Measurements("Тренировка", "training", AuthenticatedRoute.Measurements),
    Sensors("Датчики", "sensors", AuthenticatedRoute.Sensors),
    Profile("Профиль", "profile", AuthenticatedRoute.Profile),
}
