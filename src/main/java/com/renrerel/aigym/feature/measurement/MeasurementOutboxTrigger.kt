/*
 * Distinguishes automatic from explicit triggers for outbox processing.
 */
package com.renrerel.aigym.feature.measurement

enum class MeasurementOutboxTrigger {
    AUTOMATIC,
    EXPLICIT,
}
