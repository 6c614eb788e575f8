/*
 * Puts a window's look back when a Compose DisposableEffect leaves. It holds the colors,
 * background, dim amount, contrast flags and light-bar settings taken beforehand, and writes each
 * one back in dispose.
 */
package com.renrerel.aigym.feature.settings.ui

import android.graphics.drawable.Drawable
import android.view.Window
import androidx.compose.runtime.DisposableEffectResult
import androidx.core.view.WindowInsetsControllerCompat

class SettingsSheetWindowChromeDisposable(
    private val window: Window,
    private val oldStatusBarColor: Int,
    private val oldNavigationBarColor: Int,
    private val oldBackground: Drawable?,
    private val supportsContrastEnforcement: Boolean,
    private val oldNavigationBarContrast: Boolean?,
    private val oldStatusBarContrast: Boolean?,
    private val controller: WindowInsetsControllerCompat,
    private val oldLightStatusBars: Boolean,
    private val oldLightNavigationBars: Boolean,
    private val oldDimAmount: Float,
) : DisposableEffectResult {
    override fun dispose() {
        window.statusBarColor = oldStatusBarColor
        window.navigationBarColor = oldNavigationBarColor
        window.setBackgroundDrawable(oldBackground)
        // The attributes are assigned back to the window so the changed dimAmount takes effect.
        window.attributes = window.attributes.apply { dimAmount = oldDimAmount }
        // The contrast flags are needed only when enforcement is supported; checkNotNull throws if
        // one is null.
        if (supportsContrastEnforcement) {
            window.isNavigationBarContrastEnforced = checkNotNull(oldNavigationBarContrast)
            window.isStatusBarContrastEnforced = checkNotNull(oldStatusBarContrast)
        }
        // The light status and navigation bar settings are restored through the insets controller,
        // not the window.
        controller.isAppearanceLightStatusBars = oldLightStatusBars
        controller.isAppearanceLightNavigationBars = oldLightNavigationBars
    }
}
