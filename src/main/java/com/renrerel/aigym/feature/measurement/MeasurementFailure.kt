/*
 * Enumerates the failure kinds a measurement operation can report.
 */
package com.renrerel.aigym.feature.measurement

enum class MeasurementFailure {
    RETRY,
    REFRESH,
    UNAUTHORIZED,
    INVALID_RESPONSE,
    LOCAL_RECOVERY,
}
