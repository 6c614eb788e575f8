package com.renrerel.aigym.feature.progress.ui

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.MutableState

/** Clears the registered dismiss callback when the effect leaves composition. */
class EstimatesDismissEffect(private val estimatesDismiss: MutableState<(() -> Unit)?>) : DisposableEffectResult {
    override fun dispose() {
        // Unconditional: any callback currently in the slot is cleared.
        estimatesDismiss.value = null
    }
}
