/*
 * Enumerates the outcomes of saving or discarding an interrupted recording.
 */
package com.renrerel.aigym.feature.measurement

enum class MeasurementInterruptedActionResult {
    SAVED,
    SAVED_LOCALLY,
    DISCARDED,
    KEPT_QUEUED,
    MISSING_RAW,
    FAILED,
}
