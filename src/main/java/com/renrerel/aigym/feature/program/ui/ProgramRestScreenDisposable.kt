package com.renrerel.aigym.feature.program.ui

import androidx.compose.runtime.DisposableEffectResult
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner

/**
 * Ownership handle for the ProgramRest lifecycle observer.
 *
 * Disposal removes [observer] from the lifecycle of [owner].
 */
class ProgramRestScreenDisposable(
    private val owner: LifecycleOwner,
    private val observer: LifecycleEventObserver,
): DisposableEffectResult {
    /**
     * Without removal the observer would keep receiving lifecycle events after the screen leaves
     * composition.
     */
    override fun dispose() {
        owner.lifecycle.removeObserver(observer)
    }
}
