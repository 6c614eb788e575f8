/*
 * Names the two looks a settings navigation header can take.
 */
package com.renrerel.aigym.feature.settings.ui

enum class SettingsNavigationHeaderStyle {
    DarkDone,
    LightBack,
}
