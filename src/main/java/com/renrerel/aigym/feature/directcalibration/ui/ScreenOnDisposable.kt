/*
 * On dispose, clears the keep-screen-on window flag only if recording was true at construction.
 * With no activity or window, it does nothing.
 */
package com.renrerel.aigym.feature.directcalibration.ui

import android.app.Activity
import android.view.WindowManager

import androidx.compose.runtime.DisposableEffectResult

class ScreenOnDisposable(
    private val recording: Boolean,
    private val activity: Activity?,
) : DisposableEffectResult {
    override fun dispose() {
        if (recording) {
            activity?.window?.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        }
    }
}
