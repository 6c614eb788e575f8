/*
 * Restores a window's status and navigation bar colors and light-appearance flags as the result of
 * a Compose DisposableEffect. The saved values are fixed at construction, so they must be captured
 * before the bars are changed.
 */
package com.renrerel.aigym.feature.progress.ui

import android.view.Window
import androidx.compose.runtime.DisposableEffectResult
import androidx.core.view.WindowInsetsControllerCompat

class SystemBarsRestore(
    private val window: Window,
    private val oldStatus: Int,
    private val oldNavigation: Int,
    private val controller: WindowInsetsControllerCompat,
    private val oldLightStatus: Boolean,
    private val oldLightNavigation: Boolean,
) : DisposableEffectResult {
    /**
     * Called when the effect leaves composition or its keys change, and writes back all four saved
     * values.
     */
    override fun dispose() {
        window.statusBarColor = oldStatus
        window.navigationBarColor = oldNavigation
        controller.isAppearanceLightStatusBars = oldLightStatus
        controller.isAppearanceLightNavigationBars = oldLightNavigation
    }
}
