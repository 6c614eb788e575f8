/*
 * Supplies a disposable-effect result whose dispose does nothing, for effects without cleanup.
 */
package com.renrerel.aigym.feature.measurement.ui

import androidx.compose.runtime.DisposableEffectResult

internal class EmptyDisposableEffectResult : DisposableEffectResult {
    override fun dispose() = Unit
}
