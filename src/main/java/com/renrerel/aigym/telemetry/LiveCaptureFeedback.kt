/*
 * Turns packets from one expected physical sensor pair into live rep and pose feedback. Packets
 * from another source, side or identity are dropped; heightless CL50 packets get their height from
 * the IMU estimator, and other packets are deduplicated and smoothed per side, then combined. Each
 * resulting height drives a rep state machine and a pose tracker. The snapshot is replaced only
 * when a rep is accepted or the pose changes. All state is guarded by one lock, so `accept` can be
 * called from several threads.
 */
package com.renrerel.aigym.telemetry

import java.time.Instant
import kotlin.math.abs
import kotlin.math.exp
import kotlin.math.max
import kotlin.math.min

/**
 * Live feedback for an active capture. Only packets from the exact expected physical
 * sensor pair are observed.
 */
class LiveCaptureFeedback(private val expectedPair: PhysicalSensorPair) {
    /**
     * Per-side smoothing state: the first observed height is the zero reference, and the time of
     * the last update sets the next smoothing factor.
     */
    private data class HeightFilterState(
        var initialHeight: Double? = null,
        var filteredHeight: Double = 0.0,
        var initialized: Boolean = false,
        var lastHeightUpdate: Instant? = null
    )

    private val lock = Any()
    /**
     * Last height response index seen per side, used to drop repeated deliveries of the same
     * response.
     */
    private val lastHeightResponseIndex = linkedMapOf<SensorSide, ULong>()
    /**
     * Timestamp of the last accepted packet per side, used only for packets without a response
     * index.
     */
    private val lastFallbackDelivery = linkedMapOf<SensorSide, Instant>()
    private val heightBySide = linkedMapOf<SensorSide, HeightFilterState>()
    private val imuEstimator = LiveImuVerticalEstimator()
    private val acceptedReps = ArrayList<LiveCaptureRepObservation>()

    /**
     * These rep-detection extremes are reset when a concentric phase ends, while `poseLowest` and
     * `poseHighest` are never reset and span the whole capture.
     */
    private var lowestHeight = Double.POSITIVE_INFINITY
    private var highestHeight = Double.NEGATIVE_INFINITY
    private var poseLowest = Double.POSITIVE_INFINITY
    private var poseHighest = Double.NEGATIVE_INFINITY
    private var lastPose = LiveLiftPose.RACKED
    private var isLifting = false
    private var hasDescended = false
    private var concentricStartTime: Instant? = null
    private var concentricStartHeight = 0.0
    private var concentricEndTime: Instant? = null
    /**
     * Velocity of the first accepted rep, the baseline for velocity loss.
     */
    private var firstRepVelocity: Double? = null
    private var snapshot = LiveCaptureFeedbackSnapshot()

    /**
     * Returns null when the packet is rejected, is a duplicate or yields no estimate, or when
     * neither a rep nor the pose changed; otherwise it returns the new snapshot.
     */
    fun accept(packet: SensorPacket): LiveCaptureFeedbackSnapshot? = synchronized(lock) {
        if (!acceptsExactPair(packet)) return@synchronized null
        val (sampleTime, observedHeight) = if (packet.isHeightlessCl50) {
            val estimate = imuEstimator.ingest(packet) ?: return@synchronized null
            estimate.sampleTime to estimate.heightMeters
        } else {
            val height = packet.heightMeters ?: return@synchronized null
            if (!isNewHeightObservation(packet)) return@synchronized null
            packet.effectiveSampleTime to updateHeight(packet, height)
        }
        val repUpdate = processFilteredHeight(sampleTime, observedHeight)
        val poseChanged = updatePose(observedHeight)
        if (repUpdate == null && !poseChanged) return@synchronized null
        // The copy uses positional arguments, so their order must match the snapshot's constructor
        // parameters.
        snapshot = snapshot.copy(
            acceptedReps.size,
            repUpdate ?: snapshot.lastAcceptedRep,
            repUpdate?.let { acceptedReps.toList() } ?: snapshot.acceptedReps,
            repUpdate?.lossPercent ?: snapshot.velocityLossPercent,
            lastPose
        )
        snapshot
    }

    private fun acceptsExactPair(packet: SensorPacket): Boolean {
        if (packet.source != CaptureSource.PHYSICAL) return false
        // An UNKNOWN side is rejected, and identities are compared ignoring case.
        val expected = when (packet.side) {
            SensorSide.LEFT -> expectedPair.leftIdentity
            SensorSide.RIGHT -> expectedPair.rightIdentity
            SensorSide.UNKNOWN -> return false
        }
        return packet.identity?.value.equals(expected, ignoreCase = true)
    }

    private fun isNewHeightObservation(packet: SensorPacket): Boolean {
        val side = packet.side
        // With an index, a packet is new when its index differs from the last one stored for its
        // side; indices 5, 5, 6 give accept, reject, accept.
        packet.provenance.heightResponseIndex?.let { index ->
            val accepted = lastHeightResponseIndex[side]?.let { it != index } == true ||
                lastHeightResponseIndex[side] == null
            if (accepted) lastHeightResponseIndex[side] = index
            return accepted
        }
        val timestamp = packet.effectiveSampleTime
        val previous = lastFallbackDelivery[side]
        // Without an index, a packet less than 0.02 s after the last accepted one is dropped and
        // the stored time is kept; after 10.000 s, a packet at 10.015 s is rejected.
        if (previous != null && timestamp.secondsSince(previous) < LEGACY_MIN_INTERVAL_SECONDS) {
            return false
        }
        lastFallbackDelivery[side] = timestamp
        return true
    }

    private fun updateHeight(packet: SensorPacket, observedHeight: Double): Double {
        val side = packet.side
        val state = heightBySide.getOrPut(side) { HeightFilterState() }
        // Heights are relative to the first height seen on each side, so each side starts at zero.
        val initial = state.initialHeight ?: observedHeight.also { state.initialHeight = it }
        var relative = observedHeight - initial
        // The receive time is preferred, so the filter interval follows when responses actually
        // arrived.
        val timestamp = packet.provenance.heightResponseReceivedAt ?: packet.effectiveSampleTime
        // The first sample is taken unsmoothed; later samples are blended with the previous
        // filtered value.
        if (!state.initialized) {
            state.filteredHeight = relative
            state.initialized = true
        } else {
            val alpha = heightFilterAlpha(state.lastHeightUpdate, timestamp)
            relative = alpha * relative + (1.0 - alpha) * state.filteredHeight
            state.filteredHeight = relative
        }
        state.lastHeightUpdate = timestamp
        val left = heightBySide[SensorSide.LEFT]
        val right = heightBySide[SensorSide.RIGHT]
        // Both sides are averaged once each is initialized; otherwise the single initialized side
        // is used.
        return when {
            left?.initialized == true && right?.initialized == true ->
                (left.filteredHeight + right.filteredHeight) / 2.0
            left?.initialized == true -> left.filteredHeight
            right != null -> right.filteredHeight
            else -> throw IllegalArgumentException("Exact-pair feedback has no initialized side")
        }
    }

    /**
     * A drop of more than 0.08 m below the peak marks the descent, and a rise of more than 0.025 m
     * above the low then starts the lift. While lifting, each new high moves the end time, and a
     * drop of more than 0.08 m below the peak ends the lift. A rep is accepted if it lasts more
     * than 0.25 s, covers more than 0.2 m and reaches at least 0.05 m/s. For example, rising from
     * 0.00 m at t=0 to a 0.50 m peak at t=1.0 gives 0.5 m/s; against a first rep at 0.6 m/s, the
     * loss is 16.7%.
     */
    private fun processFilteredHeight(
        sampleTime: Instant,
        height: Double
    ): LiveCaptureRepObservation? {
        var accepted: LiveCaptureRepObservation? = null
        if (height < lowestHeight) {
            lowestHeight = height
        }
        if (height > highestHeight) {
            highestHeight = height
            if (isLifting) concentricEndTime = sampleTime
        } else if (!isLifting && highestHeight - height > DESCENT_OR_END_DROP_METERS) {
            // A drop past the threshold marks the lowering phase.
            hasDescended = true
        }

        if (!isLifting) {
            if (hasDescended && height - lowestHeight > CONCENTRIC_START_RISE_METERS) {
                isLifting = true
                concentricStartTime = sampleTime
                concentricStartHeight = lowestHeight
                highestHeight = height
                concentricEndTime = sampleTime
                hasDescended = false
            }
        } else if (highestHeight - height > DESCENT_OR_END_DROP_METERS) {
            val startTime = concentricStartTime
            val duration = startTime?.let {
                (concentricEndTime ?: sampleTime).secondsSince(it)
            } ?: 0.0
            val range = highestHeight - concentricStartHeight
            if (startTime != null && duration > MIN_CONCENTRIC_SECONDS && range > MINIMUM_REP_RANGE_METERS) {
                val velocity = range / duration
                if (velocity >= MINIMUM_ACCEPTED_VELOCITY_MPS) {
                    val firstVelocity = firstRepVelocity
                    val loss = if (firstVelocity != null && firstVelocity > 0.0) {
                        ((firstVelocity - velocity) / firstVelocity * 100.0).coerceAtLeast(0.0)
                    } else {
                        firstRepVelocity = velocity
                        0.0
                    }
                    val repObservation = LiveCaptureRepObservation(velocity, loss, range, duration)
                    accepted = repObservation
                    acceptedReps.add(repObservation)
                }
            }
            isLifting = false
            if (accepted != null) {
                hasDescended = false
                // If the attempt is rejected, the old peak is kept, so a height still more than
                // 0.08 m below it marks the descent again on the next sample.
                highestHeight = height
            }
            lowestHeight = height
        }
        return accepted
    }

    /**
     * Travel is the height's fraction of the whole capture's range. Until that range exceeds 0.2
     * m, travel is 1.0, grip is 0 and motion is null. The change test compares against the last
     * published pose, so slow drift is published once it totals 1/64 of the range.
     */
    private fun updatePose(height: Double): Boolean {
        poseLowest = min(poseLowest, height)
        poseHighest = max(poseHighest, height)
        val phase: LiveLiftPhase
        val motion: LiveLiftMotion?
        when {
            isLifting -> { phase = LiveLiftPhase.BOTTOM; motion = LiveLiftMotion.PRESSING }
            hasDescended -> { phase = LiveLiftPhase.BOTTOM; motion = LiveLiftMotion.LOWERING }
            acceptedReps.isNotEmpty() -> { phase = LiveLiftPhase.TOP; motion = null }
            else -> { phase = LiveLiftPhase.RESTING; motion = null }
        }

        val range = poseHighest - poseLowest
        val validRange = range > MINIMUM_REP_RANGE_METERS
        val travel = if (!validRange) 1.0 else ((height - poseLowest) / range).coerceIn(0.0, 1.0)
        val grip = if (validRange) 1.0 else 0.0
        val pose = LiveLiftPose(
            travel = travel,
            grip = grip,
            motion = if (validRange) motion else null,
            phase = phase
        )
        val changed = pose.phase != lastPose.phase || pose.grip != lastPose.grip || pose.motion != lastPose.motion ||
            abs(pose.travel - lastPose.travel) >= POSE_TRAVEL_PUBLISH_STEP
        if (changed) lastPose = pose
        return changed
    }

    /**
     * Gives the factor alpha = 1 - exp(-2π·1.5·dt), with dt clamped to 0.001–0.5 s. At dt = 0.1 s,
     * alpha ≈ 0.61, and at dt = 0.5 s, alpha ≈ 0.991, so long gaps leave almost no smoothing.
     */
    private fun heightFilterAlpha(previous: Instant?, current: Instant): Double {
        previous ?: return 1.0
        val interval = current.secondsSince(previous).coerceIn(
            MIN_FILTER_INTERVAL_SECONDS, MAX_FILTER_INTERVAL_SECONDS
        )
        val cutoff = 2.0 * Math.PI * HEIGHT_FILTER_CUTOFF_HZ
        return 1.0 - exp(-cutoff * interval)
    }

    /**
     * Distances are in metres, times in seconds and velocities in m/s; the publish step is a
     * fraction of the pose range.
     */
    private companion object {
        const val LEGACY_MIN_INTERVAL_SECONDS = 0.02
        const val HEIGHT_FILTER_CUTOFF_HZ = 1.5
        const val MIN_FILTER_INTERVAL_SECONDS = 0.001
        const val MAX_FILTER_INTERVAL_SECONDS = 0.5
        const val MINIMUM_REP_RANGE_METERS = 0.2
        const val MINIMUM_ACCEPTED_VELOCITY_MPS = 0.05
        const val CONCENTRIC_START_RISE_METERS = 0.025
        const val DESCENT_OR_END_DROP_METERS = 0.080
        const val MIN_CONCENTRIC_SECONDS = 0.25
        const val POSE_TRAVEL_PUBLISH_STEP = 0.015625
    }
}
