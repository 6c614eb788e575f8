/*
 * Drives calibration of one sensor side as a state machine published through a StateFlow. create
 * checks the capture scope and the current observation, then activate subscribes to packets and
 * starts a watcher. Callers then move it from Warning to WaitingForStillness with begin, and on
 * through Calibrating and Verifying to Success or Failure with calibrate; reset returns from
 * Failure to Warning. Incoming packets fill a rolling window of acceleration and rotation
 * magnitudes, which decides stillness and the verified reading. All mutable fields share one lock,
 * and an epoch plus a per-operation token let late coroutine steps see that they are stale.
 */
package com.renrerel.aigym.feature.sensors.calibration

import com.renrerel.aigym.core.ble.SensorDeviceObservationSource
import com.renrerel.aigym.core.capture.CaptureDeliveryScopeProvider
import com.renrerel.aigym.core.capture.CaptureMode
import com.renrerel.aigym.core.capture.PhysicalCaptureAuthority
import com.renrerel.aigym.telemetry.CaptureSource
import com.renrerel.aigym.telemetry.SensorPacket
import com.renrerel.aigym.telemetry.SensorSide

import java.util.Locale
import java.util.concurrent.CancellationException

import kotlin.collections.ArrayDeque
import kotlin.math.abs
import kotlin.math.sqrt

import kotlinx.coroutines.CompletableJob
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * Runs manual calibration of one physical sensor side for a capture authority. Every step
 * re-checks under [lock] that the authority, the connected side and the epoch are still current;
 * otherwise the controller withdraws.
 */
class ManualSensorCalibrationController private constructor(
    private val input: SensorDeviceObservationSource,
    private val authority: PhysicalCaptureAuthority,
    private val side: SensorSide,
    private val scopeProvider: CaptureDeliveryScopeProvider,
    private val command: SensorCalibrationCommand,
    parentScope: CoroutineScope,
) : AutoCloseable {
    private val lock = Any()
    /**
     * Child SupervisorJob of the parent's Job, so cancelling the parent completes it and the init
     * hook closes the controller, while a failing child coroutine does not cancel its siblings.
     */
    private val lifetime: CompletableJob = SupervisorJob(parentScope.coroutineContext[Job])
    private val ownedScope = CoroutineScope(parentScope.coroutineContext + lifetime)
    /**
     * Every change goes through publishLocked, so the state and the stillness flag are always
     * replaced together as one snapshot.
     */
    private val mutableState = MutableStateFlow(ManualSensorCalibrationSnapshot(ManualSensorCalibrationState.Warning, false))
    val state: StateFlow<ManualSensorCalibrationSnapshot> = mutableState.asStateFlow()
    /**
     * Rolling window holding at most SAMPLES_NEEDED entries; ingest drops the oldest entry before
     * adding once the window is full.
     */
    private val samples = ArrayDeque<Sample>(SAMPLES_NEEDED)
    private var subscription: AutoCloseable? = null
    private var readinessJob: Job? = null
    private var operationJob: Job? = null
    /**
     * Only terminate increments epoch; operations capture it at start so any later step can tell
     * that the controller has terminated since.
     */
    private var epoch = 0L
    /**
     * Incremented by each calibrate launch; failures, results and the clearing of operationJob
     * apply only while the token still matches.
     */
    private var operationToken = 0L
    /**
     * Makes terminate one-shot: whichever of close or withdraw runs first decides whether the
     * final state is Closed or Withdrawn.
     */
    private var closed = false

    init {
        // Completion of the lifetime job (including parent cancellation) closes the controller.
        lifetime.invokeOnCompletion { close() }
    }

    companion object {
        private const val SAMPLES_NEEDED = 60
        private const val VERIFY_SAMPLES_NEEDED = 30
        private const val GRAVITY = 9.81
        /**
         * Relative tolerance: accepted median magnitudes run from 9.81 × 0.98 = 9.6138 to 9.81 ×
         * 1.02 = 10.0062.
         */
        private const val TOLERANCE = 0.02
        /**
         * Upper bound, exclusive, on each sample's rotation magnitude for the window to count as
         * still.
         */
        private const val STILL_GYRO = 2.0
        suspend fun create(
            input: SensorDeviceObservationSource,
            authority: PhysicalCaptureAuthority,
            side: SensorSide,
            scopeProvider: CaptureDeliveryScopeProvider,
            command: SensorCalibrationCommand,
            parentScope: CoroutineScope,
        ): ManualSensorCalibrationController? {
            // Only real physical capture sessions on a known side can be calibrated.
            if (side == SensorSide.UNKNOWN || authority.owner.mode != CaptureMode.REAL) return null
            if (!matches(scopeProvider, authority)) return null
            // A null observation means no snapshot is available yet, so creation fails instead of
            // waiting for one.
            val initial = input.sensorObservation.value ?: return null
            if (initial.authority != authority || side !in initial.connectedSides) return null
            val controller = ManualSensorCalibrationController(
                input,
                authority,
                side,
                scopeProvider,
                command,
                parentScope,
            )
            // activate suspends and may fail or throw; the controller is closed on both paths so
            // its lifetime job and any subscription are released before returning null or
            // rethrowing.
            return try {
                if (controller.activate()) {
                    controller
                } else {
                    controller.close()
                    null
                }
            } catch (throwable: Throwable) {
                controller.close()
                throw throwable
            }
        }

        /**
         * A missing scope counts as a mismatch; otherwise owner mode, owner identity and session
         * generation must all agree with the authority.
         */
        private suspend fun matches(
            provider: CaptureDeliveryScopeProvider,
            expected: PhysicalCaptureAuthority,
        ): Boolean {
            val current = provider.currentScope() ?: return false
            return current.owner.mode == CaptureMode.REAL &&
                current.owner.sameIdentity(expected.owner) &&
                current.sessionGeneration == expected.sessionGeneration
        }
    }

    /**
     * Authorizes, subscribes, stores the subscription under the lock, re-authorizes because the
     * scope may have changed during subscribing, and only then launches the readiness watcher.
     */
    private suspend fun activate(): Boolean {
        if (!lifetime.isActive || !isAuthorized()) return false
        val collection = input.subscribeSensorPackets(authority, side, ::ingest)
        synchronized(lock) {
            // If terminate ran during subscribing it saw a null subscription, so this branch must
            // close the new collection itself.
            if (!isActiveLocked()) {
                collection?.close()
                return false
            }
            subscription = collection
        }
        if (!isAuthorized()) {
            withdraw()
            return false
        }
        // Collecting a StateFlow delivers its current value first, so a snapshot that has already
        // lost the authority or side withdraws at once.
        val readiness = ownedScope.launch {
            input.sensorObservation.collect { snapshot ->
                if (snapshot?.authority != authority || side !in snapshot.connectedSides) withdraw()
            }
        }
        // If currency was lost between launch and install, the watcher is cancelled here and the
        // controller withdraws, because terminate could not have seen this job.
        val installed = synchronized(lock) {
            if (!isCurrentLocked()) {
                readiness.cancel()
                false
            } else {
                readinessJob = readiness
                true
            }
        }
        if (!installed) withdrawIfActive()
        return installed
    }

    /**
     * Allowed only from Warning with no operation running; the stillness flag carries over, and
     * withdrawal runs after the lock is released.
     */
    fun begin() {
        val mustWithdraw = synchronized(lock) {
            if (!isActiveLocked()) return
            if (!isCurrentLocked()) return@synchronized true
            if (mutableState.value.state !is ManualSensorCalibrationState.Warning || operationJob != null) return
            publishLocked(ManualSensorCalibrationState.WaitingForStillness, mutableState.value.isSensorStill)
            false
        }
        if (mustWithdraw) withdraw()
    }

    /**
     * Allowed only from Failure; clearing the window means stillness is not reported again until
     * SAMPLES_NEEDED new samples arrive.
     */
    fun reset() {
        val mustWithdraw = synchronized(lock) {
            if (!isActiveLocked()) return
            if (!isCurrentLocked()) return@synchronized true
            if (mutableState.value.state !is ManualSensorCalibrationState.Failure || operationJob != null) return
            samples.clear()
            publishLocked(ManualSensorCalibrationState.Warning, false)
            false
        }
        if (mustWithdraw) withdraw()
    }

    /**
     * The job is created lazily under the lock and recorded in operationJob before anything runs,
     * so terminate can always cancel it; it is started only after the lock is released.
     */
    fun calibrate() {
        var mustWithdraw = false
        var operation: Job? = null
        synchronized(lock) {
            if (!isActiveLocked()) return
            if (!isCurrentLocked()) {
                mustWithdraw = true
                return@synchronized
            }
            val snapshot = mutableState.value
            if (snapshot.state !is ManualSensorCalibrationState.WaitingForStillness || operationJob != null) return
            // Calibrating while moving fails at once with no g value, and reset is then needed to
            // try again.
            if (!snapshot.isSensorStill) {
                publishLocked(
                    ManualSensorCalibrationState.Failure(
                        MOVING_MESSAGE,
                        null,
                    ),
                    snapshot.isSensorStill,
                )
                return
            }
            val operationEpoch = epoch
            val token = ++operationToken
            publishLocked(ManualSensorCalibrationState.Calibrating, snapshot.isSensorStill)
            operation = ownedScope.launch(start = CoroutineStart.LAZY) {
                runCalibration(operationEpoch, token)
            }
            operationJob = operation
        }
        if (mustWithdraw) {
            withdraw()
            return
        }
        operation?.start()
    }

    /**
     * Runs start while holding the lock so the controller cannot terminate mid-dispatch; null
     * means it was not attempted, as distinct from start returning false.
     */
    internal fun guardedDeviceDispatch(start: () -> Boolean): Boolean? {
        synchronized(lock) {
            return if (isCurrentLocked()) start() else null
        }
    }

    override fun close() {
        terminate(ManualSensorCalibrationState.Closed)
    }

    private fun withdraw() {
        terminate(ManualSensorCalibrationState.Withdrawn)
    }

    /**
     * State and fields are updated under the lock, and cancelling and closing happen afterwards.
     * The nested finally blocks close the subscription and cancel the lifetime even if a cancel
     * throws, and the resulting close() call returns at once because closed is already set.
     */
    private fun terminate(newState: ManualSensorCalibrationState) {
        val closing = synchronized(lock) {
            if (closed) return
            closed = true
            epoch++
            samples.clear()
            publishLocked(newState, false)
            Resources(subscription, readinessJob, operationJob).also {
                subscription = null
                readinessJob = null
                operationJob = null
            }
        }
        try {
            closing.operation?.cancel()
            closing.readiness?.cancel()
        } finally {
            try {
                closing.subscription?.close()
            } finally {
                lifetime.cancel()
            }
        }
    }

    /**
     * Timeline: send the command, wait 4.5 s, clear the window and publish Verifying, then wait
     * 1.5 s and verify with only the samples gathered during that second wait. At least
     * VERIFY_SAMPLES_NEEDED of them are required.
     */
    private suspend fun runCalibration(operationEpoch: Long, token: Long) {
        try {
            if (!isAuthorized(operationEpoch)) return
            val started = command.calibrate(authority, side)
            // The command call suspends, so authority is checked again before its result is acted
            // on.
            if (!isAuthorized(operationEpoch)) return
            if (!started) {
                failIfCurrent(
                    operationEpoch,
                    token,
                    COMMAND_FAILED_MESSAGE,
                )
                return
            }
            delay(4_500)
            if (!isAuthorized(operationEpoch)) return
            synchronized(lock) {
                if (isCurrentLocked(operationEpoch) && operationToken == token) {
                    samples.clear()
                    publishLocked(ManualSensorCalibrationState.Verifying, false)
                }
            }
            delay(1_500)
            if (!isAuthorized(operationEpoch)) return
            // The magnitudes are copied under the lock so the median works on a fixed list while
            // ingest keeps appending.
            val magnitudes = synchronized(lock) {
                if (!isCurrentLocked(operationEpoch)) return
                samples.map { it.magnitude }
            }
            if (magnitudes.size < VERIFY_SAMPLES_NEEDED) {
                failIfCurrent(
                    operationEpoch,
                    token,
                    NO_DATA_MESSAGE,
                )
                return
            }
            // Stored magnitudes are finite, but averaging the two middle values can still overflow
            // to infinity, which is reported as no data.
            val magnitude = median(magnitudes).takeIf { it.isFinite() } ?: run {
                failIfCurrent(
                    operationEpoch,
                    token,
                    NO_DATA_MESSAGE,
                )
                return
            }
            val g = magnitude / GRAVITY
            // Example: a median of 9.90 gives g = 1.0092 and a relative error of about 0.0092,
            // which is Success; a median of 10.10 gives about 0.0296, which is Failure.
            val terminal = if (abs(magnitude - GRAVITY) / GRAVITY <= TOLERANCE) {
                ManualSensorCalibrationState.Success(g)
            } else {
                // Locale.US keeps a dot as the decimal separator in the three-decimal g value.
                ManualSensorCalibrationState.Failure(
                    "После калибровки датчик показывает %.3f g вместо 1.000 g. Убедитесь, что поверхность ровная, и повторите.".format(
                        Locale.US,
                        g,
                    ),
                    g,
                )
            }
            if (!isAuthorized(operationEpoch)) return
            synchronized(lock) {
                if (!isCurrentLocked(operationEpoch) || operationToken != token) return
                publishLocked(terminal, mutableState.value.isSensorStill)
            }
        } catch (cancellation: CancellationException) {
            // If terminate cancelled this job, the epoch has already moved on and this does
            // nothing; cancellation from elsewhere while the epoch still matches withdraws. The
            // exception is rethrown so cancellation still propagates.
            withdrawIfActive(operationEpoch)
            throw cancellation
        } catch (_: Throwable) {
            // Report the failure only while this operation is still authorized.
            if (isAuthorized(operationEpoch)) {
                failIfCurrent(
                    operationEpoch,
                    token,
                    COMMAND_FAILED_MESSAGE,
                )
            }
        } finally {
            synchronized(lock) {
                // Clears the slot only if no newer operation has since replaced it.
                if (operationToken == token) operationJob = null
            }
        }
    }

    /**
     * Works in three phases: a quick check under the lock, a suspending scope match outside it,
     * and a second currency check under the lock, since anything may change during the suspension.
     */
    private suspend fun isAuthorized(expectedEpoch: Long? = null): Boolean {
        val validationStart = synchronized(lock) {
            when {
                !isActiveLocked() -> AuthorizationStart.Inactive
                expectedEpoch != null && epoch != expectedEpoch -> AuthorizationStart.Stale
                !isCurrentLocked(expectedEpoch) -> AuthorizationStart.Withdraw
                else -> AuthorizationStart.Current
            }
        }
        when (validationStart) {
            AuthorizationStart.Inactive, AuthorizationStart.Stale -> return false
            AuthorizationStart.Withdraw -> {
                withdrawIfActive(expectedEpoch)
                return false
            }
            AuthorizationStart.Current -> Unit
        }
        // Any failure of the scope lookup counts as a mismatch and leads to withdrawal, while
        // cancellation is rethrown.
        val scopeIsCurrent = try {
            matches(scopeProvider, authority)
        } catch (cancellation: CancellationException) {
            throw cancellation
        } catch (_: Throwable) {
            false
        }
        val stillCurrent = synchronized(lock) {
            scopeIsCurrent && isCurrentLocked(expectedEpoch)
        }
        if (!stillCurrent) {
            withdrawIfActive(expectedEpoch)
            return false
        }
        return true
    }

    /**
     * Called by the packet subscription. It ignores packets while not current, from another
     * source, side or identity, or with non-finite values.
     */
    private fun ingest(packet: SensorPacket) {
        synchronized(lock) {
            if (!isCurrentLocked()) return
            if (!packetMatches(packet)) return
            if (
                !packet.accelerationX.isFinite() ||
                !packet.accelerationY.isFinite() ||
                !packet.accelerationZ.isFinite() ||
                packet.gyroX?.isFinite() == false ||
                packet.gyroY?.isFinite() == false ||
                packet.gyroZ?.isFinite() == false
            ) return
            // Example: acceleration (0, 0, 9.81) gives a magnitude of 9.81, and gyro (1, 1, 1)
            // gives a rotation of about 1.732, below STILL_GYRO.
            val magnitude = sqrt(
                packet.accelerationX * packet.accelerationX +
                    packet.accelerationY * packet.accelerationY +
                    packet.accelerationZ * packet.accelerationZ,
            )
            val gyroX = packet.gyroX
            val gyroY = packet.gyroY
            val gyroZ = packet.gyroZ
            // A packet without a full set of gyro axes counts as zero rotation, so it always looks
            // still.
            val rotation = if (gyroX == null || gyroY == null || gyroZ == null) {
                0.0
            } else {
                sqrt(
                    gyroX * gyroX +
                        gyroY * gyroY +
                        gyroZ * gyroZ,
                )
            }
            if (!magnitude.isFinite() || !rotation.isFinite()) return
            if (samples.size == SAMPLES_NEEDED) samples.removeFirst()
            samples.addLast(Sample(magnitude, rotation))
            // Stillness is published only while the window is full and needs every sample below
            // the threshold, so one fast sample keeps it not still until it leaves the window.
            if (samples.size == SAMPLES_NEEDED) {
                val still = samples.all { it.rotation < STILL_GYRO }
                publishLocked(mutableState.value.state, still)
            }
        }
    }

    private fun packetMatches(packet: SensorPacket): Boolean {
        if (packet.source != CaptureSource.PHYSICAL || packet.side != side) return false
        val expectedIdentity = when (side) {
            SensorSide.LEFT -> authority.pair.leftIdentity
            SensorSide.RIGHT -> authority.pair.rightIdentity
            SensorSide.UNKNOWN -> return false
        }
        // Compares case-insensitively with the pair identity for this side; a packet with no
        // identity is rejected.
        return packet.identity?.value?.equals(expectedIdentity, ignoreCase = true) == true
    }

    private fun failIfCurrent(epoch: Long, token: Long, message: String) {
        synchronized(lock) {
            // Both the epoch and the token must match, so a stale run cannot overwrite the result
            // of a newer one.
            if (isCurrentLocked(epoch) && operationToken == token) {
                publishLocked(
                    ManualSensorCalibrationState.Failure(message, null),
                    mutableState.value.isSensorStill,
                )
            }
        }
    }

    private fun withdrawIfActive(expectedEpoch: Long? = null) {
        val shouldWithdraw = synchronized(lock) {
            // A null expectedEpoch withdraws regardless of epoch; a given one withdraws only while
            // it still matches.
            isActiveLocked() && (expectedEpoch == null || epoch == expectedEpoch)
        }
        if (shouldWithdraw) withdraw()
    }

    private fun isActiveLocked(): Boolean = !closed && lifetime.isActive

    /**
     * Reads the observation's current value directly, so a lost side counts even before the
     * readiness watcher reacts.
     */
    private fun isCurrentLocked(expectedEpoch: Long? = null): Boolean =
        isActiveLocked() &&
            input.sensorObservation.value?.let { snapshot ->
                snapshot.authority == authority &&
                    side in snapshot.connectedSides &&
                    (expectedEpoch == null || epoch == expectedEpoch)
            } == true

    private fun publishLocked(next: ManualSensorCalibrationState, isStill: Boolean) {
        mutableState.value = ManualSensorCalibrationSnapshot(next, isStill)
    }

    /**
     * Result of the locked first phase of isAuthorized, telling it whether to fail quietly,
     * withdraw or go on to the scope check.
     */
    private enum class AuthorizationStart {
        Inactive,
        Stale,
        Withdraw,
        Current,
    }

    private data class Sample(val magnitude: Double, val rotation: Double)

    /**
     * Captured under the lock so terminate can cancel and close these resources after releasing
     * it.
     */
    private data class Resources(
        val subscription: AutoCloseable?,
        val readiness: Job?,
        val operation: Job?,
    )
}

private const val COMMAND_FAILED_MESSAGE =
    "Не удалось запустить калибровку. Проверьте подключение и повторите."

private const val MOVING_MESSAGE =
    "Датчик движется. Положите его на ровную поверхность и не трогайте."

private const val NO_DATA_MESSAGE =
    "Нет данных от датчика. Проверьте подключение и повторите."

/** The only caller passes at least 30 values. */
internal fun median(values: List<Double>): Double {
    // Throws IllegalArgumentException on an empty list.
    require(values.isNotEmpty())
    val sorted = values.sorted()
    val middle = sorted.size / 2
    // Example: [1, 2, 3, 4] gives middle 2 and (2 + 3) / 2 = 2.5, while [1, 2, 3] gives 2.
    return if (sorted.size.isEven()) {
        (sorted[middle - 1] + sorted[middle]) / 2
    } else {
        sorted[middle]
    }
}

private fun Int.isEven(): Boolean = this % 2 == 0
