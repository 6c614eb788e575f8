/*
 * Clears the window's keep-screen-on flag when Compose disposes this effect result, so the screen
 * can time out again.
 */
package com.renrerel.aigym.feature.freeset.ui

import android.app.Activity
import android.view.WindowManager

import androidx.compose.runtime.DisposableEffectResult

private class KeepAwakeDisposable(
    private val activity: Activity,
) : DisposableEffectResult {
    override fun dispose() {
        activity.window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
    }
}
