/*
 * Restores window chrome when a Compose disposable effect ends: dispose sets a white window
 * background and re-enables edge-to-edge with light, fully transparent status and navigation bars.
 */
package com.renrerel.aigym.feature.measurement.ui

import android.graphics.drawable.ColorDrawable

import androidx.activity.ComponentActivity
import androidx.activity.SystemBarStyle
import androidx.activity.enableEdgeToEdge
import androidx.compose.runtime.DisposableEffectResult

internal class ChromeRestore(
    private val activity: ComponentActivity,
) : DisposableEffectResult {
    override fun dispose() {
        activity.window.setBackgroundDrawable(ColorDrawable(android.graphics.Color.WHITE))
        // The light style with transparent colors gives dark bar icons over the white background.
        activity.enableEdgeToEdge(
            statusBarStyle = SystemBarStyle.light(android.graphics.Color.TRANSPARENT, android.graphics.Color.TRANSPARENT),
            navigationBarStyle = SystemBarStyle.light(android.graphics.Color.TRANSPARENT, android.graphics.Color.TRANSPARENT),
        )
    }
}
