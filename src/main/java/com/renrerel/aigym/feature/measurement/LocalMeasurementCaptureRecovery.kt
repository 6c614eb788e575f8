/*
 * One suspending operation that takes three ids and returns a CaptureInterruptedRecordingSave;
 * because it is a fun interface, a lambda can implement it.
 */
package com.renrerel.aigym.feature.measurement

import com.renrerel.aigym.core.capture.CaptureInterruptedRecordingSave

fun interface LocalMeasurementCaptureRecovery {
    suspend fun bindAndQueue(
        clientSetId: String,
        clientSessionId: String,
        measurementSessionId: String,
    ): CaptureInterruptedRecordingSave
}
