/*
 * Holds the GATT UUIDs and prebuilt write payloads for the sensor. Every command built by command
 * is five bytes: 0xFF, 0xAA, a register or opcode, a data byte and a trailing zero. Read commands
 * use 0x27 followed by the register to read, and these registers match the ones
 * Wt901FrameParser.parseRegister handles.
 */
package com.renrerel.aigym.telemetry

object Wt901Protocol {
    const val SERVICE_UUID = "0000FFE5-0000-1000-8000-00805F9A34FB"
    const val NOTIFY_UUID = "0000FFE4-0000-1000-8000-00805F9A34FB"
    const val WRITE_UUID = "0000FFE9-0000-1000-8000-00805F9A34FB"
    /**
     * Short 16-bit forms of the standard Bluetooth Battery Service and Battery Level
     * characteristic.
     */
    const val BATTERY_SERVICE_UUID = "180F"
    const val BATTERY_LEVEL_UUID = "2A19"

    /** Value written to rate register 0x03 to request the capture rate. */
    const val CAPTURE_RATE_REGISTER: Byte = 0x0B
    const val OUTPUT_MODE_MODERN_EF = 0xEF

    const val REQUESTED_CAPTURE_RATE_HZ = 200.0

    /** Value written to rate register 0x03 to request the CL50 capture rate. */
    const val CL50_CAPTURE_RATE_REGISTER: Byte = 0x08
    const val CL50_REQUESTED_CAPTURE_RATE_HZ: Double = 50.0
    /**
     * 25 ticks of 40 ms span one second.
     */
    const val FALLBACK_REGISTER_EVERY_TICKS = 25L
    const val FALLBACK_REGISTER_TICK_MILLIS = 40L
    val readIdentity = command(0x27, 0x1A)
    val readFirmware = command(0x27, 0x2E)
    val readRate = command(0x27, 0x03)
    val readOutputMode = command(0x27, 0x0E)
    val unlockRate = bytes(0xFF, 0xAA, 0x69, 0x88, 0xB5)
    /**
     * Writes register 0x03, whose readback reaches callers through onObservedRateRegister.
     */
    val requestCaptureRate = command(0x03, CAPTURE_RATE_REGISTER.toInt())
    val requestCl50CaptureRate = command(0x03, CL50_CAPTURE_RATE_REGISTER.toInt())
    val saveSettings = command(0x00, 0x00)
    val readHeight = command(0x27, 0x45)
    val readQuaternion = command(0x27, 0x51)
    val readBatteryVoltage = command(0x27, 0x64)
    val unlockRegisters = command(0x27, 0x01)
    val calibrateAccelerometer = command(0x01, 0x01)

    private fun command(register: Int, data: Int): ByteArray = bytes(0xFF, 0xAA, register, data, 0)

    private fun bytes(vararg values: Int): ByteArray = values.map(Int::toByte).toByteArray()
}
