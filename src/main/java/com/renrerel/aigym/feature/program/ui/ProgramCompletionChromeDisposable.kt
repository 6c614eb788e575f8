package com.renrerel.aigym.feature.program.ui

import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import androidx.activity.ComponentActivity
import androidx.activity.SystemBarStyle
import androidx.activity.enableEdgeToEdge
import androidx.compose.runtime.DisposableEffectResult

/**
 * Ownership handle for Program completion chrome.
 *
 * Owns only:
 * - completion-screen window background override on [activity]
 * - completion-screen edge-to-edge override on [activity]
 *
 * Disposal restores:
 * - white window background
 * - light status bar style
 * - light nav bar style
 */
class ProgramCompletionChromeDisposable(
    private val activity: ComponentActivity,
): DisposableEffectResult {
    /**
     * Resets to fixed values, not to whatever was set before the override.
     */
    override fun dispose() {
        activity.window.setBackgroundDrawable(ColorDrawable(Color.WHITE))
        // Light style gives dark bar icons, readable over the white background set above.
        activity.enableEdgeToEdge(
            statusBarStyle = SystemBarStyle.light(Color.TRANSPARENT, Color.TRANSPARENT),
            navigationBarStyle = SystemBarStyle.light(Color.TRANSPARENT, Color.TRANSPARENT),
        )
    }
}
