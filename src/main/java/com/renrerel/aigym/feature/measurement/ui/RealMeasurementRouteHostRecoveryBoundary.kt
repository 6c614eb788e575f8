/*
 * Adapts a CaptureRecoveryFeature to the measurement module's interrupted-recording boundary. Each
 * suspend call forwards to the recovery feature and converts the result into measurement types
 * through toMeasurement or toAction.
 */
package com.renrerel.aigym.feature.measurement.ui

import com.renrerel.aigym.core.capture.CaptureRecoveryFeature
import com.renrerel.aigym.feature.measurement.MeasurementInterruptedActionResult
import com.renrerel.aigym.feature.measurement.MeasurementInterruptedRecording
import com.renrerel.aigym.feature.measurement.MeasurementInterruptedRecordingBoundary

internal class RealMeasurementRouteHostRecoveryBoundary(
    private val recovery: CaptureRecoveryFeature,
) : MeasurementInterruptedRecordingBoundary {
    override suspend fun inspect(): List<MeasurementInterruptedRecording> =
        recovery.interruptedRecordings().map { it.toMeasurement() }

    override suspend fun save(clientSetId: String): MeasurementInterruptedActionResult =
        recovery.saveInterruptedRecording(clientSetId).toAction()

    override suspend fun discard(clientSetId: String): MeasurementInterruptedActionResult =
        recovery.discardInterruptedRecording(clientSetId).toAction()

    /**
     * Counts the whole list of pending measurement deliveries, so an empty list gives 0.
     */
    override suspend fun pendingDeliveryCount(): Int =
        recovery.pendingMeasurementDeliveries().size
}
