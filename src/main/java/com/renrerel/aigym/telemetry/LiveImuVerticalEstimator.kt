/*
 * Estimates vertical height and velocity from IMU packets by dead reckoning, keeping one
 * independent filter state per sensor side. Each packet's acceleration is projected onto the world
 * vertical axis, using its quaternion or else its roll and pitch. A gravity baseline learned
 * during rest is subtracted, and the result is low-pass filtered and integrated twice. Packet
 * timing sets the integration step, long gaps restart velocity, and sustained rest triggers a
 * zero-velocity update that removes drift. ingest returns the updating side's estimate with height
 * and velocity replaced by the mean over the initialized left and right states.
 */
package com.renrerel.aigym.telemetry

import java.time.Instant
import kotlin.math.PI
import kotlin.math.sqrt

class LiveImuVerticalEstimator {
    /**
     * One SideState per side, created on that side's first packet; only keyed lookups read it.
     */
    private val states = linkedMapOf<SensorSide, SideState>()

    fun reset() {
        states.clear()
    }

    /**
     * Packets with an UNKNOWN side are dropped with null. Otherwise the packet's own side is
     * updated first, so its state is initialized before the combination below. Sample time, raw
     * vertical acceleration and gravity baseline in the result still come from that side.
     */
    fun ingest(packet: SensorPacket): ImuVerticalEstimate? {
        if (packet.side == SensorSide.UNKNOWN) {
            return null
        }
        val state = states.getOrPut(packet.side) { SideState() }
        val own = state.update(packet)

        // Only states that have seen a packet count; with both present, heights 0.40 and 0.50 give
        // 0.45.
        val left = states[SensorSide.LEFT]?.takeIf { it.initialized }
        val right = states[SensorSide.RIGHT]?.takeIf { it.initialized }
        return own.copy(
            heightMeters = when {
                left != null && right != null -> (left.positionMeters + right.positionMeters) / 2.0
                left != null -> left.positionMeters
                right != null -> right.positionMeters
                else -> requireNotNull(null)
            },
            velocityMps = when {
                left != null && right != null -> (left.velocityMps + right.velocityMps) / 2.0
                left != null -> left.velocityMps
                right != null -> right.velocityMps
                else -> requireNotNull(null)
            },
        )
    }

    /**
     * Gives the learned gravity for a side, or null before that side has received a packet.
     */
    fun sideGravityBaseline(side: SensorSide): Double? =
        states[side]?.takeIf { it.initialized }?.gravityMps2

    /**
     * Per-side integrator state; positionMeters survives gap resets, while velocity, filter and
     * rest counters do not.
     */
    private class SideState {
        var initialized = false
        var virtualTime: Instant? = null
        var positionMeters = 0.0
        var velocityMps = 0.0
        var filteredAccMps2 = 0.0
        var gravityMps2 = STANDARD_GRAVITY_MPS2
        var restSamples = 0
        var gravityLocked = false
        /**
         * Sliding window of the latest world-vertical accelerations, at most REST_WINDOW_SIZE
         * long, used for rest detection.
         */
        private val recentWorldZ = ArrayDeque<Double>(REST_WINDOW_SIZE + 1)

        fun update(packet: SensorPacket): ImuVerticalEstimate {
            val worldZ = projectWorldVerticalAcceleration(packet)
            val sampleTime = packet.effectiveSampleTime
            // Nominal step from the requested rate: 100 Hz gives 0.01 s, and 1000 Hz clamps to
            // 0.002 s. A missing, zero or non-finite rate uses 0.02 s.
            var dt = packet.provenance.requestedRateHz
                ?.takeIf { it.isFinite() && it > 0.0 }
                ?.let { (1.0 / it).coerceIn(MIN_NOMINAL_DT_SECONDS, MAX_NOMINAL_DT_SECONDS) }
                ?: DEFAULT_NOMINAL_DT_SECONDS

            val previous = virtualTime
            // The first packet only anchors time and seeds the window; nothing is integrated
            // because there is no previous time.
            if (previous == null) {
                virtualTime = sampleTime
                initialized = true
                recentWorldZ += worldZ
                return ImuVerticalEstimate(
                    sampleTime = sampleTime,
                    heightMeters = positionMeters,
                    velocityMps = velocityMps,
                    worldVerticalAccelerationMps2 = worldZ,
                    gravityBaselineMps2 = gravityMps2,
                )
            }

            // Zero or negative elapsed time leads to the nominal step or the overlap fallback
            // below.
            val elapsed = sampleTime.secondsSince(previous)
            if (packet.provenance.frameIndexInNotification > 0 && elapsed <= 0.0) {
                // Later frames of the same notification share a timestamp; advance by the nominal step.
                virtualTime = previous.plusSecondsDouble(dt)
            } else if (elapsed > MAX_GAP_RESET_SECONDS) {
                // A gap over 0.5 s restarts velocity, filter and rest window from the new sample,
                // while height and the gravity baseline are kept.
                virtualTime = sampleTime
                velocityMps = 0.0
                filteredAccMps2 = 0.0
                restSamples = 0
                recentWorldZ.clear()
                recentWorldZ += worldZ
                return ImuVerticalEstimate(
                    sampleTime = sampleTime,
                    heightMeters = positionMeters,
                    velocityMps = velocityMps,
                    worldVerticalAccelerationMps2 = worldZ,
                    gravityBaselineMps2 = gravityMps2,
                )
            } else {
                // Real elapsed time is clamped to 2–100 ms, so a 0.3 s gap integrates as only 0.1
                // s.
                dt = when {
                    elapsed > 0.0 -> elapsed.coerceIn(MIN_INTEGRATION_DT_SECONDS, MAX_INTEGRATION_DT_SECONDS)
                    else -> {
                        // A first frame with no forward time advances the virtual clock a fixed 5
                        // ms instead of integrating a zero or negative step.
                        virtualTime = previous.plusSecondsDouble(OVERLAP_FALLBACK_DT_SECONDS)
                        OVERLAP_FALLBACK_DT_SECONDS
                    }
                }
                if (elapsed > 0.0) {
                    virtualTime = sampleTime
                }
            }

            recentWorldZ += worldZ
            if (recentWorldZ.size > REST_WINDOW_SIZE) {
                recentWorldZ.removeFirst()
            }

            // Population variance of the window; together with the mean it decides whether the
            // sensor is still.
            val mean = recentWorldZ.average()
            val variance = recentWorldZ.fold(0.0) { acc, value ->
                val diff = value - mean
                acc + diff * diff
            } / recentWorldZ.size

            // Rest needs at least 8 samples that are steady and average near 9.81, with the
            // current sample close to the mean and velocity already small.
            val windowReady = recentWorldZ.size >= MIN_REST_WINDOW_SAMPLES
            val inRest = windowReady &&
                variance < REST_VARIANCE_THRESHOLD &&
                kotlin.math.abs(mean - STANDARD_GRAVITY_MPS2) < REST_GRAVITY_TOLERANCE_MPS2 &&
                kotlin.math.abs(worldZ - mean) < REST_SAMPLE_DEVIATION_MPS2 &&
                kotlin.math.abs(velocityMps) < ZUPT_VELOCITY_GUARD_MPS

            if (inRest) {
                restSamples += 1
                // Four consecutive rest samples set gravity directly from the window mean, only
                // once per state. After that, once restSamples reaches 10 with very low variance
                // and velocity, the baseline is blended slowly.
                if (!gravityLocked && restSamples >= GRAVITY_LOCK_SAMPLES) {
                    gravityMps2 = mean.coerceIn(MIN_GRAVITY_MPS2, MAX_GRAVITY_MPS2)
                    gravityLocked = true
                } else if (restSamples >= GRAVITY_ADAPT_SAMPLES &&
                    variance < GRAVITY_ADAPT_VARIANCE &&
                    kotlin.math.abs(velocityMps) < GRAVITY_ADAPT_VELOCITY_MPS
                ) {
                    // Exponential blend: with gravity 9.80 and mean 9.90 the baseline moves to
                    // 9.805; both branches clamp to 9.4–10.3.
                    gravityMps2 = (0.95 * gravityMps2 + GRAVITY_ADAPT_ALPHA * mean)
                        .coerceIn(MIN_GRAVITY_MPS2, MAX_GRAVITY_MPS2)
                }
            } else {
                restSamples = 0
            }

            val linearAccZ = worldZ - gravityMps2
            // First-order low-pass filter on the gravity-free vertical acceleration.
            val alpha = 1.0 - kotlin.math.exp(-2.0 * PI * ACCEL_LPF_CUTOFF_HZ * dt)
            // With dt 0.02 s, alpha = 1 − exp(−2π·8·0.02) ≈ 0.63, so each new sample carries about
            // 63% weight.
            filteredAccMps2 = alpha * linearAccZ + (1.0 - alpha) * filteredAccMps2
            val effectiveAcc = filteredAccMps2

            // After 6 consecutive rest samples, velocity decays instead of integrating. At dt 0.02
            // s it shrinks by exp(−0.8) ≈ 0.45 per sample and snaps to zero below 0.03 m/s.
            if (restSamples >= ZUPT_HOLD_SAMPLES) {
                // Zero-velocity update while at rest.
                val decay = kotlin.math.exp(-dt / ZUPT_DECAY_TAU_SECONDS)
                velocityMps *= decay
                if (kotlin.math.abs(velocityMps) < ZUPT_SNAP_VELOCITY_MPS) {
                    velocityMps = 0.0
                }
            } else {
                // Otherwise acceleration is integrated with a slow 10 s leak to bound drift, about
                // 0.2% loss per 0.02 s step.
                velocityMps = (velocityMps + effectiveAcc * dt) *
                    kotlin.math.exp(-dt / VELOCITY_LEAK_TAU_SECONDS)
            }
            // Position integrates the already updated velocity and has no leak.
            positionMeters += velocityMps * dt

            // virtualTime can run ahead of the packet timestamp for frames that share a
            // notification or overlap.
            return ImuVerticalEstimate(
                sampleTime = requireNotNull(virtualTime),
                heightMeters = positionMeters,
                velocityMps = velocityMps,
                worldVerticalAccelerationMps2 = worldZ,
                gravityBaselineMps2 = gravityMps2,
            )
        }
    }

    companion object {
        const val STANDARD_GRAVITY_MPS2 = 9.81

        private const val DEFAULT_NOMINAL_DT_SECONDS = 0.02
        private const val MIN_NOMINAL_DT_SECONDS = 0.002
        private const val MAX_NOMINAL_DT_SECONDS = 0.05
        private const val MIN_INTEGRATION_DT_SECONDS = 0.002
        private const val MAX_INTEGRATION_DT_SECONDS = 0.1
        private const val OVERLAP_FALLBACK_DT_SECONDS = 0.005
        private const val MAX_GAP_RESET_SECONDS = 0.5
        private const val MAX_QUATERNION_AGE_SECONDS = 0.025

        private const val REST_WINDOW_SIZE = 15
        private const val MIN_REST_WINDOW_SAMPLES = 8
        private const val REST_VARIANCE_THRESHOLD = 0.15
        private const val REST_GRAVITY_TOLERANCE_MPS2 = 0.55
        private const val REST_SAMPLE_DEVIATION_MPS2 = 0.35
        private const val GRAVITY_LOCK_SAMPLES = 4
        private const val GRAVITY_ADAPT_SAMPLES = 10
        private const val GRAVITY_ADAPT_VARIANCE = 0.03
        private const val GRAVITY_ADAPT_VELOCITY_MPS = 0.1
        private const val GRAVITY_ADAPT_ALPHA = 0.05
        private const val ACCEL_LPF_CUTOFF_HZ = 8.0
        private const val VELOCITY_LEAK_TAU_SECONDS = 10.0
        private const val ZUPT_VELOCITY_GUARD_MPS = 0.3
        private const val ZUPT_HOLD_SAMPLES = 6
        private const val ZUPT_DECAY_TAU_SECONDS = 0.025
        private const val ZUPT_SNAP_VELOCITY_MPS = 0.03
        private const val MIN_GRAVITY_MPS2 = 9.4
        private const val MAX_GRAVITY_MPS2 = 10.3

        /**
         * Returns the world-frame vertical component of the packet's acceleration, so a
         * stationary, level sensor reads about +g.
         */
        fun projectWorldVerticalAcceleration(packet: SensorPacket): Double {
            val q = packet.quaternion
            if (q != null && q.isUsable && isQuaternionFresh(packet)) {
                // The quaternion is normalized before use; a zero norm falls through to the angle
                // path.
                val norm = sqrt(q.q0 * q.q0 + q.q1 * q.q1 + q.q2 * q.q2 + q.q3 * q.q3)
                if (norm > 0.0) {
                    val w = q.q0 / norm
                    val x = q.q1 / norm
                    val y = q.q2 / norm
                    val z = q.q3 / norm
                    val ax = packet.accelerationX
                    val ay = packet.accelerationY
                    val az = packet.accelerationZ
                    // Third row of the rotation matrix for unit quaternion (w, x, y, z), dotted
                    // with the body-frame acceleration.
                    return 2.0 * (x * z - w * y) * ax +
                        2.0 * (y * z + w * x) * ay +
                        (1.0 - 2.0 * (x * x + y * y)) * az
                }
            }

            // Fallback from roll and pitch in degrees; yaw does not affect the vertical component.
            val rollRad = Math.toRadians(packet.roll)
            val pitchRad = Math.toRadians(packet.pitch)
            return -kotlin.math.sin(pitchRad) * packet.accelerationX +
                kotlin.math.cos(pitchRad) * kotlin.math.sin(rollRad) * packet.accelerationY +
                kotlin.math.cos(pitchRad) * kotlin.math.cos(rollRad) * packet.accelerationZ
        }

        private fun isQuaternionFresh(packet: SensorPacket): Boolean {
            // Without a quaternion timestamp the quaternion is accepted; otherwise it must be
            // within 25 ms of receipt, in either direction.
            val quatTime = packet.provenance.quaternionResponseReceivedAt ?: return true
            return kotlin.math.abs(
                packet.provenance.receivedAt.secondsSince(quatTime),
            ) <= MAX_QUATERNION_AGE_SECONDS
        }
    }
}
