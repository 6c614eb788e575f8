/*
 * Holds one sensor reading together with its delivery provenance, and writes it as a tab-separated
 * row whose 28 columns line up with TSV_HEADER. A caller writes the header once, then one tsvRow
 * per packet. Any change to column order must be made in both lists. Missing optional values
 * become empty cells, so column positions stay fixed.
 */
package com.renrerel.aigym.telemetry

import java.time.Instant

data class SensorPacket(
    val timestamp: Instant,
    val side: SensorSide,
    val accelerationX: Double,
    val accelerationY: Double,
    val accelerationZ: Double,
    val gyroX: Double?,
    val gyroY: Double?,
    val gyroZ: Double?,
    val roll: Double,
    val pitch: Double,
    val yaw: Double,
    val quaternion: SensorQuaternion?,
    val heightMeters: Double?,
    val provenance: PacketProvenance,
    val frameType: String,
    val identity: SensorIdentity?,
    val source: CaptureSource,
    val isHeightlessCl50: Boolean = false
) {
    /**
     * Uses the sensor's own sample clock when provenance has one, and falls back to the packet
     * timestamp otherwise.
     */
    val effectiveSampleTime: Instant
        get() = provenance.sensorSampleTime ?: timestamp

    fun tsvRow(): String {
        // This `when` covers every side, so adding a SensorSide value will not compile until it
        // gets a label here.
        val sideLabel = when (side) {
            SensorSide.LEFT -> "Sensor_L"
            SensorSide.RIGHT -> "Sensor_R"
            SensorSide.UNKNOWN -> "Unknown"
        }
        // Acceleration is divided by 9.81, so a raw 19.62 is written as 2.0 to match the (g)
        // headers. Roll, pitch and yaw fill AngleX, AngleY and AngleZ, with yaw placed after the
        // gyro columns.
        val fields = listOf(
            iso(timestamp),
            sideLabel,
            (accelerationX / 9.81).toString(),
            (accelerationY / 9.81).toString(),
            (accelerationZ / 9.81).toString(),
            roll.toString(),
            pitch.toString(),
            heightMeters?.toString() ?: "",
            iso(provenance.receivedAt),
            provenance.notificationIndex.toString(),
            provenance.frameIndexInNotification.toString(),
            provenance.sensorSequence?.toString() ?: "",
            provenance.sensorSampleTime?.let { iso(it) } ?: "",
            frameType,
            provenance.confirmedRateHz?.toString() ?: "",
            identity?.value ?: "",
            gyroX?.toString() ?: "",
            gyroY?.toString() ?: "",
            gyroZ?.toString() ?: "",
            yaw.toString(),
            provenance.requestedRateHz?.toString() ?: "",
            provenance.rateCommandAcknowledged?.toString() ?: "",
            provenance.heightResponseReceivedAt?.let { iso(it) } ?: "",
            provenance.heightResponseIndex?.toString() ?: "",
            quaternion?.q0?.toString() ?: "",
            quaternion?.q1?.toString() ?: "",
            quaternion?.q2?.toString() ?: "",
            quaternion?.q3?.toString() ?: "",
        )
        // No line terminator is appended, so the caller must separate rows.
        return fields.joinToString("\t")
    }

    companion object {
        /**
         * Must match tsvRow's field order one-to-one.
         */
        val TSV_HEADER: String = listOf(
            "time", "DeviceName", "AccX(g)", "AccY(g)", "AccZ(g)", "AngleX(°)", "AngleY(°)",
            "Height(m)",
            "notification_received_at", "notification_index", "frame_index_in_notification",
            "sensor_sequence", "sensor_sample_time", "frame_type", "confirmed_rate_hz",
            "SensorSerial", "AsX(°/s)", "AsY(°/s)", "AsZ(°/s)", "AngleZ(°)",
            "requested_rate_hz", "rate_command_acknowledged",
            "height_response_received_at", "height_response_index",
            "Q0()", "Q1()", "Q2()", "Q3()",
        ).joinToString("\t")
    }
}
