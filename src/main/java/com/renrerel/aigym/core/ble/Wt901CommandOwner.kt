/*
 * Drives command sequences on a WT901 sensor through a GATT write characteristic: an identity read
 * with retries, accelerometer calibration, and sample-rate configuration. Each sequence has its
 * own generation counter. Every queued start, idle callback and delayed runnable captures the
 * counter and checks it together with current() before acting, so starting, cancelling or closing
 * a sequence quietly drops its stale steps. Calibration ends by running rate configuration. Rate
 * configuration reads firmware, rate and output mode, then asks Wt901RatePolicy whether to keep,
 * defer or write the rate; a deferred decision resumes from onTransportProfileResolved.
 */
package com.renrerel.aigym.core.ble

import android.bluetooth.BluetoothGattCharacteristic
import android.os.Handler
import com.renrerel.aigym.telemetry.SensorIdentifierProvenance
import com.renrerel.aigym.telemetry.Wt901Protocol

/**
 * The suppliers writeCharacteristic, current, transportProfile and observedOutputMode are called
 * again at each step rather than captured once. A characteristic that disappears mid-sequence
 * therefore just ends that step.
 */
internal class Wt901CommandOwner(
    private val handler: Handler,
    private val queue: GattOperationQueue,
    private val writeCharacteristic: () -> BluetoothGattCharacteristic?,
    private val current: () -> Boolean,
    private val displayName: String?,
    private val observedAddress: String,
    private val addressType: ObservedAddressType,
    private val transportProfile: () -> Wt901TransportProfile = {
        Wt901TransportProfile.PACKAGE_CLOCK
    },
    private val observedOutputMode: () -> Int? = { null },
    private val onClearObservedOutputMode: () -> Unit = {},
    private val debug: (String) -> Unit,
    private val onIdentityComplete: (ResolvedWt901Identity?) -> Unit
) {
    // Set only by a Preserve or Write decision, and not cleared by configureRate, so it keeps the
    // last decided rate until a new decision replaces it.
    var requestedRateHz: Double? = null
        private set

    // Reset to null at the start of each rate configuration and filled from the rate write's
    // completion only while that configuration is still current.
    var rateWriteAcknowledged: Boolean? = null
        private set

    // Generation tokens invalidate callbacks that were scheduled for an earlier command sequence.
    private var identityGeneration = 0L
    private var rateGeneration = 0L
    private var calibrationGeneration = 0L
    // Counts reads within the current identity generation, from 1 up to MAX_IDENTITY_ATTEMPTS.
    private var identityAttempt = 0
    // Becomes true once an attempt has a response or has timed out. Responses arriving after that
    // are treated as late replies in onIdentityResponse.
    private var identityAttemptFinished = false
    // When true, identityCurrent fails for every token, which stops all pending identity
    // callbacks.
    private var identityResolved = false
    // Latest non-hardware resolution, delivered only if the attempts run out without a hardware
    // identity.
    private var placeholderIdentity: ResolvedWt901Identity? = null
    private var observedRate: UByte? = null
    private var rateConfigurationDeferred = false
    private var deferredGuardedDispatch: ((() -> Boolean) -> Boolean?)? = null
    // Bumping the generation makes timeouts and retries from any earlier identity read fail their
    // token check.
    fun startIdentityRead() {
        identityGeneration += 1
        val token = identityGeneration
        identityAttempt = 0
        identityAttemptFinished = false
        identityResolved = false
        placeholderIdentity = null
        issueIdentityRead(token)
    }
    fun onIdentityResponse(raw: String) {
        val token = identityGeneration
        if (!identityCurrent(token)) return
        val resolved = Wt901IdentityPolicy.resolve(
            reportedAddress = raw,
            displayName = displayName,
            observedAddress = observedAddress,
            addressType = addressType
        )
        // The first response of an attempt finishes it and takes the normal retry path. Later
        // responses are handled below.
        if (!identityAttemptFinished) {
            finishIdentityAttempt(token, resolved)
            return
        }
        // A late hardware identity wins at once. For example, attempt 1 times out, a retry is
        // posted 100 ms out, and the reply then arrives: completeIdentity sets identityResolved,
        // so the posted retry fails identityCurrent and does nothing.
        if (resolved?.provenance == SensorIdentifierProvenance.HARDWARE) {
            completeIdentity(token, resolved)
            return
        }
        if (resolved != null) {
            placeholderIdentity = resolved
            // On the final attempt, a late non-hardware reply is delivered directly because no
            // further retry will come.
            if (identityAttempt == MAX_IDENTITY_ATTEMPTS) {
                completeIdentity(token, resolved)
            }
        }
    }
    fun onObservedRateRegister(value: UByte) {
        observedRate = value
    }

    // Bumps rateGeneration so any running rate configuration stops. It then queues
    // read-calibration, calibrate and save writes, separated by idle callbacks of 100 ms and 3000
    // ms. Each stage rechecks the calibration token.
    fun calibrateAccelerometer(
        guardedDispatch: (() -> Boolean) -> Boolean? = { start -> start() }
    ) {
        val characteristic = writeCharacteristic() ?: return
        val token = calibrationGeneration + 1
        calibrationGeneration = token
        rateGeneration += 1L
        rateConfigurationDeferred = false
        deferredGuardedDispatch = null
        // Hands the queue null instead of calling guardedDispatch once this calibration is stale.
        val dispatchCurrent: (() -> Boolean) -> Boolean? = dispatch@{ start ->
            if (!calibrationCurrent(token)) return@dispatch null
            guardedDispatch(start)
        }

        queue.write(
            characteristic = characteristic,
            value = READ_ACCELEROMETER_CALIBRATION,
            requestStart = dispatchCurrent
        )
        queue.dispatchWhenIdle(100L) {
            if (!calibrationCurrent(token)) return@dispatchWhenIdle
            queue.write(
                characteristic = characteristic,
                value = CALIBRATE_ACCELEROMETER,
                requestStart = dispatchCurrent
            )
            queue.dispatchWhenIdle(3_000L) {
                if (!calibrationCurrent(token)) return@dispatchWhenIdle
                queue.write(
                    characteristic = characteristic,
                    value = Wt901Protocol.saveSettings,
                    requestStart = dispatchCurrent
                )
                // Rate configuration runs last with the caller's guardedDispatch and starts its
                // own rate generation.
                queue.dispatchWhenIdle(0L) {
                    if (calibrationCurrent(token)) {
                        configureRate(guardedDispatch)
                    }
                }
            }
        }
    }

    fun configureRateForCapture() {
        configureRate()
    }

    // Re-evaluates only a stored Defer, and only once the profile is no longer PENDING. It uses
    // the live rateGeneration, so the sequence that deferred must still be the current one.
    fun onTransportProfileResolved() {
        if (!rateConfigurationDeferred ||
            transportProfile() == Wt901TransportProfile.PENDING
        ) {
            return
        }
        deferredGuardedDispatch?.let { dispatch ->
            applyRateDecision(rateGeneration, dispatch)
        }
    }

    // Leaves the identity sequence running; only close stops that.
    fun cancelCaptureCommands() {
        rateGeneration += 1L
        calibrationGeneration += 1L
        rateConfigurationDeferred = false
        deferredGuardedDispatch = null
    }

    fun close() {
        identityGeneration += 1L
        rateGeneration += 1L
        calibrationGeneration += 1L
        rateConfigurationDeferred = false
        deferredGuardedDispatch = null
        // Forcing identityResolved true blocks any later completeIdentity, even for a null result.
        identityResolved = true
    }

    private fun issueIdentityRead(token: Long) {
        if (!identityCurrent(token)) return
        val characteristic = writeCharacteristic() ?: return
        val attempt = identityAttempt + 1
        identityAttempt = attempt
        identityAttemptFinished = false
        // The timeout is armed only after the queued write completes, so time spent waiting in the
        // queue does not count against the one-second response window.
        queue.write(characteristic, Wt901Protocol.readIdentity) { _ ->
            armIdentityTimeout(token, attempt)
        }
    }

    // The same guard runs now and again when the timer fires, because a response or a newer
    // attempt may arrive in between.
    private fun armIdentityTimeout(token: Long, attempt: Int) {
        if (!identityCurrent(token) ||
            attempt != identityAttempt ||
            identityAttemptFinished
        ) {
            return
        }
        handler.postDelayed({
            if (!identityCurrent(token) ||
                attempt != identityAttempt ||
                identityAttemptFinished
            ) {
                return@postDelayed
            }
            finishIdentityAttempt(token, null)
        }, IDENTITY_RESPONSE_TIMEOUT_MILLIS)
    }

    // Example with MAX_IDENTITY_ATTEMPTS = 3: attempts 1 and 2 end with a placeholder or a timeout
    // and each post a retry 100 ms later. Attempt 3 completes with placeholderIdentity, which is
    // null if every attempt timed out.
    private fun finishIdentityAttempt(
        token: Long,
        response: ResolvedWt901Identity?
    ) {
        if (!identityCurrent(token) || identityAttemptFinished) return
        identityAttemptFinished = true
        if (response?.provenance == SensorIdentifierProvenance.HARDWARE) {
            completeIdentity(token, response)
            return
        }
        if (response != null) placeholderIdentity = response
        val attempt = identityAttempt
        if (attempt == MAX_IDENTITY_ATTEMPTS) {
            completeIdentity(token, placeholderIdentity)
            return
        }
        // The retry runs only if no newer attempt started and this attempt is still the finished
        // one.
        handler.postDelayed({
            if (!identityCurrent(token) ||
                attempt != identityAttempt ||
                !identityAttemptFinished
            ) {
                return@postDelayed
            }
            issueIdentityRead(token)
        }, IDENTITY_RETRY_MILLIS)
    }

    private fun completeIdentity(
        token: Long,
        identity: ResolvedWt901Identity?
    ) {
        if (!identityCurrent(token) || identityResolved) return
        // A null result leaves identityResolved false, so a later response in the same generation
        // can still deliver a real identity.
        identityResolved = identity != null
        onIdentityComplete(identity)
    }

    private fun configureRate(
        guardedDispatch: (() -> Boolean) -> Boolean? = { start -> start() }
    ) {
        val characteristic = writeCharacteristic() ?: return
        val token = rateGeneration + 1
        rateGeneration = token
        // Clearing the observed values means the policy sees only what this round's reads return.
        observedRate = null
        rateWriteAcknowledged = null
        rateConfigurationDeferred = false
        deferredGuardedDispatch = null
        onClearObservedOutputMode()
        val dispatchCurrent: (() -> Boolean) -> Boolean? = dispatch@{ start ->
            if (!rateCurrent(token)) return@dispatch null
            guardedDispatch(start)
        }
        queue.write(
            characteristic = characteristic,
            value = Wt901Protocol.readFirmware,
            requestStart = dispatchCurrent
        )
        queue.write(
            characteristic = characteristic,
            value = Wt901Protocol.readRate,
            requestStart = dispatchCurrent
        )
        queue.write(
            characteristic = characteristic,
            value = Wt901Protocol.readOutputMode,
            requestStart = dispatchCurrent
        )

        // The decision runs from an idle callback queued after the three reads, so it uses
        // whatever rate and output mode have arrived by then.
        queue.dispatchWhenIdle(400L) {
            if (!rateCurrent(token)) return@dispatchWhenIdle
            applyRateDecision(token, guardedDispatch)
        }
    }

    private fun applyRateDecision(
        token: Long,
        guardedDispatch: (() -> Boolean) -> Boolean?
    ) {
        if (!rateCurrent(token)) return
        when (
            val action = Wt901RatePolicy.decide(
                profile = transportProfile(),
                observedRate = observedRate,
                observedOutputMode = observedOutputMode()
            )
        ) {
            is Wt901RateAction.Preserve -> {
                rateConfigurationDeferred = false
                deferredGuardedDispatch = null
                requestedRateHz = action.requestedRateHz
            }
            Wt901RateAction.Defer -> {
                rateConfigurationDeferred = true
                // Keeps the caller's dispatch so the resumed decision starts its writes under the
                // same guard.
                deferredGuardedDispatch = guardedDispatch
            }
            is Wt901RateAction.Write -> {
                // The deferral is cleared before the characteristic check, so a missing
                // characteristic still abandons the deferred state.
                rateConfigurationDeferred = false
                deferredGuardedDispatch = null
                val characteristic = writeCharacteristic() ?: return
                val dispatchCurrent: (() -> Boolean) -> Boolean? = dispatch@{ start ->
                    if (!rateCurrent(token)) return@dispatch null
                    guardedDispatch(start)
                }
                queue.write(
                    characteristic = characteristic,
                    value = Wt901Protocol.unlockRate,
                    requestStart = dispatchCurrent
                )
                queue.dispatchWhenIdle(100L) {
                    if (!rateCurrent(token)) return@dispatchWhenIdle
                    val rateCharacteristic = writeCharacteristic() ?: return@dispatchWhenIdle
                    queue.write(
                        characteristic = rateCharacteristic,
                        value = action.command,
                        onComplete = { acknowledged ->
                            if (rateCurrent(token)) {
                                rateWriteAcknowledged = acknowledged
                            }
                        },
                        requestStart = dispatchCurrent
                    )
                    // Recorded when the write is queued, not when it is acknowledged;
                    // rateWriteAcknowledged reports the outcome separately.
                    requestedRateHz = action.requestedRateHz
                    queue.dispatchWhenIdle(100L) {
                        if (!rateCurrent(token)) return@dispatchWhenIdle
                        val saveCharacteristic = writeCharacteristic() ?: return@dispatchWhenIdle
                        queue.write(
                            characteristic = saveCharacteristic,
                            value = Wt901Protocol.saveSettings,
                            requestStart = dispatchCurrent
                        )
                    }
                }
            }
        }
    }

    // Unlike the rate and calibration checks, this one also fails once identity is resolved.
    private fun identityCurrent(token: Long): Boolean {
        return current() && token == identityGeneration && !identityResolved
    }

    private fun rateCurrent(token: Long): Boolean =
        current() && token == rateGeneration

    private fun calibrationCurrent(token: Long): Boolean =
        current() && token == calibrationGeneration

    private companion object {
        const val IDENTITY_RESPONSE_TIMEOUT_MILLIS = 1_000L
        const val IDENTITY_RETRY_MILLIS = 100L
        const val MAX_IDENTITY_ATTEMPTS = 3
        /**
         * Raw command frames written unchanged by calibrateAccelerometer.
         */
        val READ_ACCELEROMETER_CALIBRATION = byteArrayOf(
            0xFF.toByte(),
            0xAA.toByte(),
            0x27,
            0x01,
            0x00
        )
        val CALIBRATE_ACCELEROMETER = byteArrayOf(
            0xFF.toByte(),
            0xAA.toByte(),
            0x01,
            0x01,
            0x00
        )
    }
}
