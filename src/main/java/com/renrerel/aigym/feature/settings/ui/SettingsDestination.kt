/*
 * A closed set of settings destinations, in which four are singletons and one carries a title.
 */
package com.renrerel.aigym.feature.settings.ui

/** Screens reachable from the settings list. */
sealed interface SettingsDestination {
    data object Equipment : SettingsDestination
    data object SensorPosition : SettingsDestination
    data object Additional : SettingsDestination
    data object Privacy : SettingsDestination
    /**
     * As a data class, two Pending values with the same title compare equal.
     */
    data class Pending(val title: String) : SettingsDestination
}
