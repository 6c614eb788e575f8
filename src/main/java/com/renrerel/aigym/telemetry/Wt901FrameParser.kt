/*
 * Splits a byte stream into frames and tracks the latest height and quaternion readings. Callers
 * push bytes with append, then call nextFrame until it returns null. nextFrame resyncs on a 0x55
 * header and works out each frame's length from its type byte. It sends 0x71 register replies to
 * parseRegister, which fires callbacks and updates stored state, and returns all other frames.
 * packet turns a returned frame into a SensorPacket, attaching whichever height and quaternion
 * were last stored along with their receive time and update counter.
 */
package com.renrerel.aigym.telemetry

import java.time.Instant
import kotlin.math.roundToInt

class Wt901FrameParser {
    companion object {
        private const val MODERN_MIN_LENGTH = 38
        private const val MODERN_MAX_LENGTH = 54
    }

    var onIdentity: ((String) -> Unit)? = null
    var onFirmwareParsed: ((Int) -> Unit)? = null

    /**
     * Last output mode read from register 0x0E. Cleared by
     * [clearObservedOutputMode] and [reset].
     */
    var observedOutputMode: Int? = null
        private set

    var onObservedOutputMode: ((Int) -> Unit)? = null

    /** Receives the raw value read from rate register 0x03. */
    var onObservedRateRegister: ((UByte) -> Unit)? = null
    var onBatteryPercent: ((Int) -> Unit)? = null

    private val buffer = ArrayList<Byte>(256)
    private var heightMeters: Double? = null
    private var heightAt: Instant? = null
    /**
     * Incremented on every height update so provenance can tell a fresh reading from a repeated
     * one; reset returns it to 0.
     */
    private var heightIndex = 0u.toULong()
    private var quaternion: SensorQuaternion? = null
    private var quaternionAt: Instant? = null
    /**
     * Same role as heightIndex, counting quaternion updates.
     */
    private var quaternionIndex = 0u.toULong()

    fun append(bytes: ByteArray) {
        for (byte in bytes) buffer.add(byte)
    }

    fun clearObservedOutputMode() {
        observedOutputMode = null
    }

    /**
     * Callbacks are not touched, so listeners stay attached across a reset.
     */
    fun reset() {
        buffer.clear()
        heightMeters = null
        heightAt = null
        heightIndex = 0u
        quaternion = null
        quaternionAt = null
        quaternionIndex = 0u
        observedOutputMode = null
    }

    /**
     * Returns at most one non-register frame per call, so callers should keep calling until null.
     * Register replies are consumed inside the loop. Null means more bytes are needed, and any
     * partial frame stays buffered.
     */
    fun nextFrame(receivedAt: Instant): RawFrame? {
        while (true) {
            // Discards bytes one at a time until offset 0 holds 0x55 followed by a known type
            // byte.
            while (buffer.size >= 2 && !isKnownHeader(0)) {
                buffer.removeAt(0)
            }
            if (buffer.size < 2) return null

            val frameType = buffer[1].unsignedToInt()
            val frameLength: Int
            // An 0xEF type with 0x0F at offset 2 takes the modern layout, whose length is found by
            // looking for the next header rather than read from a length byte.
            if (frameType == 0xEF && buffer.size >= 3 && buffer[2].unsignedToInt() == 0x0F) {
                frameLength = modernFrameLength() ?: return null
            } else if (frameType == 0xE7 || frameType == 0xEF) {
                if (buffer.size < 3) return null
                // Offset 2 is the payload length, plus three for the header, type and length
                // bytes; for example, 0x20 gives 35.
                val length = buffer[2].unsignedToInt() + 3
                // A length outside 18..128 means this is not a frame start, so both header bytes
                // are dropped and scanning resumes.
                if (length !in 18 until 129) {
                    buffer.removeAt(0)
                    buffer.removeAt(0)
                    continue
                }
                frameLength = length
            } else {
                // The remaining known types, 0x61 and 0x71, are fixed 20-byte frames.
                frameLength = 20
            }

            if (buffer.size < frameLength) return null
            val packet = ByteArray(frameLength) { index -> buffer[index] }
            repeat(frameLength) { buffer.removeAt(0) }

            if (frameType == 0x71) {
                parseRegister(packet, receivedAt)
                continue
            }
            val frame = RawFrame(packet)
            // Frames that RawFrame marks as modern but are shorter than 54 bytes (the 38- and
            // 39-byte cuts) are consumed without being returned.
            if (frame.isModern && packet.size < MODERN_MAX_LENGTH) {
                continue
            }
            val modern = frame.streamedBarometerAndAttitude
            // Streamed height and attitude overwrite the stored readings just as register replies
            // do, and bump both counters.
            if (modern != null) {
                heightMeters = modern.heightMeters
                heightAt = receivedAt
                heightIndex += 1uL
                quaternion = modern.quaternion
                quaternionAt = receivedAt
                quaternionIndex += 1uL
            }
            return frame
        }
    }

    /**
     * Returns null when frame.samples() yields null. Height and quaternion come from stored state,
     * not from the frame, so they reflect the most recent update at call time.
     */
    fun packet(
        frame: RawFrame,
        side: SensorSide,
        receivedAt: Instant,
        notificationIndex: ULong,
        frameIndexInNotification: Int,
        identity: SensorIdentity?,
        source: CaptureSource,
        sensorSampleTime: Instant? = null,
        confirmedRateHz: Double? = null,
        requestedRateHz: Double? = null,
        rateCommandAcknowledged: Boolean? = null,
        includeBarometerHeight: Boolean = true,
        isHeightlessCl50: Boolean = false,
    ): SensorPacket? {
        val samples = frame.samples() ?: return null
        // includeBarometerHeight = false blanks the height, its time and its index together.
        // Quaternion fields are always attached, and each index is reported only once its
        // timestamp exists.
        return SensorPacket(
            receivedAt, side, samples.ax, samples.ay, samples.az,
            samples.gx, samples.gy, samples.gz, samples.roll, samples.pitch, samples.yaw,
            quaternion = quaternion,
            heightMeters = if (includeBarometerHeight) heightMeters else null,
            provenance = PacketProvenance(
                receivedAt = receivedAt,
                notificationIndex = notificationIndex,
                frameIndexInNotification = frameIndexInNotification,
                sensorSequence = frame.sensorSequence,
                sensorSampleTime = sensorSampleTime,
                confirmedRateHz = confirmedRateHz,
                requestedRateHz = requestedRateHz,
                rateCommandAcknowledged = rateCommandAcknowledged,
                heightResponseReceivedAt = if (includeBarometerHeight) heightAt else null,
                heightResponseIndex = if (includeBarometerHeight && heightAt != null) heightIndex else null,
                quaternionResponseReceivedAt = quaternionAt,
                quaternionResponseIndex = if (quaternionAt != null) quaternionIndex else null,
            ),
            frameType = frame.frameType,
            identity = identity,
            source = source,
            isHeightlessCl50 = isHeightlessCl50,
        )
    }

    /** Overload that takes the sample time and rate fields from [rateProvenance]. */
    fun packet(
        frame: RawFrame,
        side: SensorSide,
        receivedAt: Instant,
        notificationIndex: ULong,
        frameIndexInNotification: Int,
        identity: SensorIdentity?,
        source: CaptureSource,
        rateProvenance: RateProvenance,
        includeBarometerHeight: Boolean = true,
        isHeightlessCl50: Boolean = false,
    ): SensorPacket? = packet(
        frame = frame,
        side = side,
        receivedAt = receivedAt,
        notificationIndex = notificationIndex,
        frameIndexInNotification = frameIndexInNotification,
        identity = identity,
        source = source,
        sensorSampleTime = rateProvenance.sensorSampleTime,
        confirmedRateHz = rateProvenance.confirmedDeliveredRateHz,
        requestedRateHz = rateProvenance.requestedRateHz,
        rateCommandAcknowledged = rateProvenance.rateCommandAcknowledged,
        includeBarometerHeight = includeBarometerHeight,
        isHeightlessCl50 = isHeightlessCl50,
    )

    /**
     * Needs at least 12 bytes. The register number combines offsets 2 and 3, with offset 3
     * supplying the upper eight bits. Unrecognised registers are ignored.
     */
    private fun parseRegister(packet: ByteArray, receivedAt: Instant) {
        if (packet.size < 12) return
        val register = packet.u(2) or (packet.u(3) shl 8)
        when (register) {
            0x1A -> {
                // Offsets 4..9 are formatted as uppercase two-digit hex and joined by colons, e.g.
                // 0A:1B:2C:3D:4E:5F.
                onIdentity?.invoke((4..9).joinToString(":") { index -> "%02X".format(packet.u(index)) })
            }
            0x2E -> {
                val version = packet.u(4) or (packet.u(5) shl 8)
                onFirmwareParsed?.invoke(version)
            }
            0x03 -> {
                onObservedRateRegister?.invoke(packet[4].toUByte())
            }
            0x0E -> {
                val mode = packet.u(4) or (packet.u(5) shl 8)
                observedOutputMode = mode
                onObservedOutputMode?.invoke(mode)
            }
            0x40, 0x64 -> {
                // The raw value is in hundredths of a volt, and readings of 2.0 V or less are
                // skipped. Percent maps 3.5 V to 0 and 4.15 V to 100 linearly, then clamps. For
                // example, 382 gives 3.82 V, and (0.32 / 0.65) * 100 = 49.2, reported as 49.
                val voltage = (packet.u(4) or (packet.u(5) shl 8)) / 100.0
                if (voltage > 2.0) {
                    val percent = ((voltage - 3.5) / (4.15 - 3.5) * 100.0).roundToInt().coerceIn(0, 100)
                    onBatteryPercent?.invoke(percent)
                }
            }
            0x45 -> {
                // The value at offset 8 is scaled by 1/100, so 12345 yields 123.45 m.
                heightMeters = packet.i32le(8) / 100.0
                heightAt = receivedAt
                heightIndex += 1uL
            }
            0x51 -> {
                // Each component is divided by 32768, so 16384 becomes 0.5.
                val parsedQuaternion = SensorQuaternion(
                    q0 = packet.s16le(4) / 32_768.0,
                    q1 = packet.s16le(6) / 32_768.0,
                    q2 = packet.s16le(8) / 32_768.0,
                    q3 = packet.s16le(10) / 32_768.0,
                )
                // An unusable quaternion leaves the previous value, time and counter untouched.
                if (parsedQuaternion.isUsable) {
                    quaternion = parsedQuaternion
                    quaternionAt = receivedAt
                    quaternionIndex += 1uL
                }
            }
        }
    }

    /**
     * Returns null until at least 38 bytes are buffered. Tries lengths 38, 39 and then 54, taking
     * the first where another known header begins right after. If none matches, it uses 54 once
     * that many bytes exist, and otherwise waits.
     */
    private fun modernFrameLength(): Int? {
        if (buffer.size < MODERN_MIN_LENGTH) return null
        val allowedLengths = intArrayOf(MODERN_MIN_LENGTH, 39, MODERN_MAX_LENGTH)
        for (length in allowedLengths) {
            if (buffer.size > length && isKnownHeader(length)) return length
        }
        return if (buffer.size >= MODERN_MAX_LENGTH) MODERN_MAX_LENGTH else null
    }

    /**
     * Bounds-checked, so an index at or past the last byte returns false rather than throwing.
     */
    private fun isKnownHeader(index: Int): Boolean =
        index + 1 < buffer.size &&
            buffer[index].unsignedToInt() == 0x55 &&
            buffer[index + 1].unsignedToInt() in setOf(0x61, 0x71, 0xE7, 0xEF)

    /**
     * Masks off sign extension so a byte 0xFF reads as 255, not -1.
     */
    private fun Byte.unsignedToInt(): Int = toInt() and 0xFF
}
