/*
 * Wraps the parser's clearObservedOutputMode call as a no-argument function value.
 */
package com.renrerel.aigym.core.ble

import com.renrerel.aigym.telemetry.Wt901FrameParser

internal class ClearObservedOutputMode(
    private val receiver: Wt901FrameParser,
) : () -> Unit {
    override fun invoke() = receiver.clearObservedOutputMode()
}
