/*
 * Lets callers discard an interrupted recording by set id by calling the boundary's discard.
 */
package com.renrerel.aigym.feature.measurement

internal suspend fun MeasurementInterruptedRecordingBoundary.discardInterruptedRecording(setId: String): MeasurementInterruptedActionResult = discard(setId)
