package com.renrerel.aigym.feature.home.presentation

/**
 * Private, so only code in this file can reference these icons.
 */
private enum class TabIcon {
    Summary, Calendar, Profile
}
