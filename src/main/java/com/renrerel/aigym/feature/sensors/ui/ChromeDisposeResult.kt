/*
 * Implements the Compose DisposableEffectResult for the sensors chrome: its dispose sets the
 * activity window back to a white background and re-applies edge-to-edge with transparent light
 * status and navigation bars.
 */
package com.renrerel.aigym.feature.sensors.ui

import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import androidx.activity.ComponentActivity
import androidx.activity.SystemBarStyle
import androidx.activity.enableEdgeToEdge
import androidx.compose.runtime.DisposableEffectResult

// Restores the default white window and light system bars when the sensors chrome is disposed.
internal class ChromeDisposeResult(private val activity: ComponentActivity) : DisposableEffectResult {
    override fun dispose() {
        activity.window.setBackgroundDrawable(ColorDrawable(Color.WHITE))
        // Both bars get the same light style with fully transparent scrims, so the content shows
        // behind them.
        activity.enableEdgeToEdge(
            statusBarStyle = SystemBarStyle.light(Color.TRANSPARENT, Color.TRANSPARENT),
            navigationBarStyle = SystemBarStyle.light(Color.TRANSPARENT, Color.TRANSPARENT),
        )
    }
}
