/*
 * Compose effect result that removes FLAG_KEEP_SCREEN_ON from the given activity's window when the
 * effect is disposed.
 */
package com.renrerel.aigym.feature.measurement.ui

import android.app.Activity
import android.view.WindowManager
import androidx.compose.runtime.DisposableEffectResult

internal class KeepScreenAwakeDisposable(
    private val activity: Activity
) : DisposableEffectResult {
    override fun dispose() {
        activity.window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
    }
}
