/*
 * Holds rate facts as nullable fields: the sensor sample time and confirmed delivered rate, beside
 * the requested rate and whether its command was acknowledged.
 */
package com.renrerel.aigym.telemetry

import java.time.Instant

data class RateProvenance(
    val sensorSampleTime: Instant?,
    val confirmedDeliveredRateHz: Double?,
    val requestedRateHz: Double?,
    val rateCommandAcknowledged: Boolean?,
) {
    companion object {
        /**
         * Leaves sample time and confirmed rate null.
         */
        fun unvalidated(
            requestedRateHz: Double? = null,
            rateCommandAcknowledged: Boolean? = null,
        ): RateProvenance = RateProvenance(
            sensorSampleTime = null,
            confirmedDeliveredRateHz = null,
            requestedRateHz = requestedRateHz,
            rateCommandAcknowledged = rateCommandAcknowledged,
        )
    }
}
