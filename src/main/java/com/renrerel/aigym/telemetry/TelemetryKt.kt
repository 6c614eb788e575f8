@file:JvmName("TelemetryKt")

package com.renrerel.aigym.telemetry

import java.time.Instant
import java.time.format.DateTimeFormatter
import java.time.format.DateTimeFormatterBuilder

/**
 * Always prints UTC with exactly three fraction digits.
 */
private val wireTimestampFormatter: DateTimeFormatter = DateTimeFormatterBuilder()
    .appendInstant(3)
    .toFormatter()
private fun Instant.iso(): String = wireTimestampFormatter.format(this)
private fun s16le(bytes: ByteArray, index: Int): Double {
    // toShort makes the 16-bit value signed: bytes FF FF give -1.0.
    val value = (u(bytes, index) or (u(bytes, index + 1) shl 8)).toShort()
    return value.toDouble()
}
/**
 * The top byte lands in the sign bit, so the result is signed.
 */
private fun i32le(bytes: ByteArray, index: Int): Int = u(bytes, index) or
    (u(bytes, index + 1) shl 8) or
    (u(bytes, index + 2) shl 16) or
    (u(bytes, index + 3) shl 24)
/**
 * The mask stops sign extension of bytes at or above 0x80.
 */
private fun u(bytes: ByteArray, index: Int): Int = bytes[index].toInt() and 0xff
