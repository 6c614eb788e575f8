/*
 * Defines suspend operations to list interrupted recordings, save or discard one by client set id,
 * and count pending deliveries, which defaults to zero.
 */
package com.renrerel.aigym.feature.measurement

interface MeasurementInterruptedRecordingBoundary {
    suspend fun inspect(): List<MeasurementInterruptedRecording>
    suspend fun save(clientSetId: String): MeasurementInterruptedActionResult
    suspend fun discard(clientSetId: String): MeasurementInterruptedActionResult
    suspend fun pendingDeliveryCount(): Int = 0
}
