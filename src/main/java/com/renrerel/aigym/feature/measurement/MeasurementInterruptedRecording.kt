/*
 * Describes one interrupted recording; construction throws unless canonicalMeasurementUuid accepts
 * the id, the start time is positive and ordinal is at least one.
 */
package com.renrerel.aigym.feature.measurement

data class MeasurementInterruptedRecording(
    val clientSetId: String,
    val rawAvailable: Boolean,
    val startedAtEpochMillis: Long,
    val ordinal: Int,
    val retainedLocalDraft: Boolean = false,
) {
    init {
        require(canonicalMeasurementUuid(clientSetId))
        require(startedAtEpochMillis > 0 && ordinal >= 1)
    }
}
