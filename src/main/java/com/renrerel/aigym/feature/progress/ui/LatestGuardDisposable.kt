package com.renrerel.aigym.feature.progress.ui

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.State

/**
 * Clears the guard on dispose by invoking the latest guard held in the
 * State handle with null.
 */
internal class LatestGuardDisposable(
    private val latestGuardDelegate: State<(Any?) -> Unit>,
) : DisposableEffectResult {
    override fun dispose() {
        // Reading value at dispose calls the newest guard, not one captured earlier.
        latestGuardDelegate.value(null)
    }
}
