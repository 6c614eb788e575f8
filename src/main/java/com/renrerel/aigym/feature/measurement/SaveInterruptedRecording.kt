/*
 * Lets callers save an interrupted recording by set id by calling the boundary's save.
 */
package com.renrerel.aigym.feature.measurement

internal suspend fun MeasurementInterruptedRecordingBoundary.saveInterruptedRecording(setId: String): MeasurementInterruptedActionResult = save(setId)
