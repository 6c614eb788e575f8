package com.renrerel.aigym.telemetry

data class RawFrame(val bytes: ByteArray) {
    val isModern: Boolean
        get() = bytes.size >= 10 &&
            u(1) == 0xEF && u(2) == 0x0F

    val frameType: String
        get() = "0x%02X".format(u(1))

    val sensorSequence: UShort?
        get() = if (!isModern && bytes.size >= 6 && u(1) in setOf(0xE7, 0xEF))
            ((u(5) shl 8) or u(4)).toUShort()
        else null

    val sensorClockMillisWithinMinute: Int?
        get() {
            // Null unless byte 7 is 0..59 and little-endian bytes 8-9 are 0..999; e.g. 12 and 345
            // give 12345.
            if (!isModern || u(7) !in 0..59 || ((u(9) shl 8) or u(8)) !in 0..999) return null
            return u(7) * 1000 + ((u(9) shl 8) or u(8))
        }

    val streamedBarometerAndAttitude: StreamedRegisters?
        get() = if (isModern && bytes.size >= 54 && bytes.i32le(36) in 30_000..120_000) StreamedRegisters(
            heightMeters = bytes.i32le(40) / 100.0,
            quaternion = SensorQuaternion(
                q0 = bytes.s16le(28) / 32768.0,
                q1 = bytes.s16le(30) / 32768.0,
                q2 = bytes.s16le(32) / 32768.0,
                q3 = bytes.s16le(34) / 32768.0
            )
        ) else null

    internal fun samples(): FrameSamples? {
        // Order matters: a modern frame also matches the 0xEF legacy branches, so it is tested
        // first.
        val layout = when {
            isModern && bytes.size >= 54 -> FrameLayout(10, 16, 48)
            bytes.size >= 24 && u(1) in setOf(0xE7, 0xEF) -> FrameLayout(6, 12, 18)
            bytes.size >= 18 && u(1) in setOf(0xE7, 0xEF) -> FrameLayout(6, null, 12)
            bytes.size >= 20 && u(1) == 0x61 -> FrameLayout(2, 8, 14)
            else -> null
        }
        return layout?.decode(bytes)
    }

    // Byte at the given index read as an unsigned value.
    private fun u(index: Int): Int = bytes[index].toInt() and 0xff
}

/**
 * Where one frame type keeps its acceleration, gyroscope and angle triples (signed 16-bit
 * little-endian, x y z). Frames without a gyroscope pass a null offset.
 */
internal data class FrameLayout(val accelerationOffset: Int, val gyroscopeOffset: Int?, val angleOffset: Int) {
    /**
     * WitMotion full scales: ±16 g (given here in m/s²), ±2000 °/s and ±180°.
     */
    fun decode(bytes: ByteArray): FrameSamples {
        fun scaled(offset: Int, fullScale: Double) = bytes.s16le(offset) / 32768.0 * fullScale
        val acceleration = 16.0 * STANDARD_GRAVITY
        return FrameSamples(
            ax = scaled(accelerationOffset, acceleration),
            ay = scaled(accelerationOffset + 2, acceleration),
            az = scaled(accelerationOffset + 4, acceleration),
            gx = gyroscopeOffset?.let { scaled(it, 2000.0) },
            gy = gyroscopeOffset?.let { scaled(it + 2, 2000.0) },
            gz = gyroscopeOffset?.let { scaled(it + 4, 2000.0) },
            roll = scaled(angleOffset, 180.0),
            pitch = scaled(angleOffset + 2, 180.0),
            yaw = scaled(angleOffset + 4, 180.0),
        )
    }

    private companion object {
        const val STANDARD_GRAVITY = 9.81
    }
}

/** One frame's motion samples: acceleration in m/s², angular rate in °/s, angles in degrees. */
internal data class FrameSamples(
    val ax: Double,
    val ay: Double,
    val az: Double,
    val gx: Double?,
    val gy: Double?,
    val gz: Double?,
    val roll: Double,
    val pitch: Double,
    val yaw: Double,
)
