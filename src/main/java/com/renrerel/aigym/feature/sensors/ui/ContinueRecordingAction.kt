/*
 * Adapts onContinueRecording into a no-argument function, and each invoke forwards one call.
 */
package com.renrerel.aigym.feature.sensors.ui

private class ContinueRecordingAction(private val callbacks: SensorsScreenCallbacks) : () -> Unit {
    override fun invoke() {
        callbacks.onContinueRecording()
    }
}
