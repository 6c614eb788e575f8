/*
 * Serves as the result of a Compose disposable effect, clearing the activity window's
 * keep-screen-on flag once the effect leaves composition.
 */
package com.renrerel.aigym.feature.freeset.ui

import android.app.Activity
import android.view.WindowManager

import androidx.compose.runtime.DisposableEffectResult

internal class WarmupKeepAwakeEffect(
    private val activity: Activity,
) : DisposableEffectResult {
    override fun dispose() {
        activity.window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
    }
}
