package com.renrerel.aigym.feature.progress.ui

import android.app.Activity
import android.view.WindowManager
import androidx.compose.runtime.DisposableEffectResult

/**
 * Releases the KEEP_SCREEN_ON flag on dispose, unless the screen was already
 * kept awake before the effect started.
 */
internal class KeepScreenAwakeDisposable(
    private val alreadyKeptAwake: Boolean,
    private val activity: Activity?,
) : DisposableEffectResult {
    override fun dispose() {
        // Keep a flag set before the effect; a null activity or window skips clearing.
        if (alreadyKeptAwake) return
        activity?.window?.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
    }
}
