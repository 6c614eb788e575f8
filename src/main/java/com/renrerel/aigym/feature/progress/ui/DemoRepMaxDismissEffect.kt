package com.renrerel.aigym.feature.progress.ui

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.MutableState

/** Clears the registered dismiss callback when the effect leaves composition. */
class DemoRepMaxDismissEffect(private val demoRepMaxDismiss: MutableState<(() -> Unit)?>) :
    DisposableEffectResult {
    override fun dispose() {
        // Unconditional: a callback registered here meanwhile by another owner is cleared too.
        demoRepMaxDismiss.value = null
    }
}
