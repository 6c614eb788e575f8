package com.renrerel.aigym.core.ble

import com.renrerel.aigym.telemetry.Wt901Protocol

/**
 * Writes only when the observed cached mode would not satisfy the acquisition contract.
 */
object Wt901RatePolicy {
    fun decide(
        profile: Wt901TransportProfile,
        observedRate: UByte?,
        observedOutputMode: Int?,
    ): Wt901RateAction = when (profile) {
        // Nothing is written until the profile is classified.
        Wt901TransportProfile.PENDING -> Wt901RateAction.Defer
        Wt901TransportProfile.CL50 ->
            if (observedRate?.toInt() == 0x08) {
                Wt901RateAction.Preserve(50.0)
            } else {
                Wt901RateAction.Write(Wt901Protocol.requestCl50CaptureRate, 50.0)
            }
        // Rate 0x0B is kept as 200 Hz; a null or other rate, or 0x08 outside 0xEF mode, is
        // rewritten.
        Wt901TransportProfile.PACKAGE_CLOCK -> when (observedRate?.toInt()) {
            0x0B -> Wt901RateAction.Preserve(200.0)
            // A 50 Hz rate already in 0xEF output mode is kept as it is.
            0x08 if observedOutputMode == 0xEF ->
                Wt901RateAction.Preserve(50.0)
            else -> Wt901RateAction.Write(Wt901Protocol.requestCaptureRate, 200.0)
        }
    }
}
