/*
 * Models a capture session as a closed set of states: Idle holds no data, Recording, Stopping and
 * StopFailed carry a CaptureSessionFrozen, and the four delivery states carry a CaptureContext.
 */
package com.renrerel.aigym.core.capture

import com.renrerel.aigym.telemetry.SensorSide

/**
 * Being sealed, any when expression over this type must cover all eight cases, so adding a state
 * forces each one to be updated.
 */
sealed interface CaptureSessionState {
    data object Idle : CaptureSessionState

    data class Recording(
        val frozen: CaptureSessionFrozen,
        val sensorCheckDegraded: Boolean,
        val interrupted: Boolean,
        val interruptedSide: SensorSide?,
    ) : CaptureSessionState

    data class Stopping(val frozen: CaptureSessionFrozen) : CaptureSessionState
    /**
     * failureType is a plain String here and in both later failure states, so the type system
     * checks none of its values.
     */
    data class StopFailed(val frozen: CaptureSessionFrozen, val failureType: String) : CaptureSessionState
    data class Delivering(val context: CaptureContext) : CaptureSessionState
    data class DeliveryFailed(val context: CaptureContext, val failureType: String) : CaptureSessionState
    data class PersistenceFailed(val context: CaptureContext, val failureType: String) : CaptureSessionState
    data class Delivered(val context: CaptureContext, val outcome: CaptureAdvanceOutcome) : CaptureSessionState
}
