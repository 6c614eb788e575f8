/*
 * Acts as a Compose effect cleanup that clears the activity window's keep-screen-on flag, letting
 * the display sleep once the effect is disposed.
 */
package com.renrerel.aigym.feature.program.ui

import android.app.Activity
import androidx.compose.runtime.DisposableEffectResult

private class KeepScreenAwakeDisposable(private val activity: Activity) : DisposableEffectResult {
    override fun dispose() {
        activity.window.clearFlags(android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
    }
}
