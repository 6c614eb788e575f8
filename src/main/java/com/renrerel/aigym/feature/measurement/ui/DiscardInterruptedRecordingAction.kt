package com.renrerel.aigym.feature.measurement.ui

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

import com.renrerel.aigym.feature.measurement.MeasurementScope
import com.renrerel.aigym.feature.measurement.MeasurementStore

/**
 * This class only clears actionBusy; it never sets it to true.
 */
private class DiscardInterruptedRecordingAction(
    private val store: MeasurementStore,
    private val scope: MeasurementScope,
    private val actionBusy: MutableState<Boolean>,
    private val lookupNonce: MutableIntState,
) {
    /**
     * Store exceptions are not caught here; they reach the caller after the finally block has run.
     */
    suspend fun invoke() {
        try {
            store.discardInterruptedRecording(scope)
        } finally {
            // Release the busy flag and bump the nonce so the lookup runs again, even on failure.
            actionBusy.value = false
            lookupNonce.intValue += 1
        }
    }
}
