/*
 * Formats instants for the wire and reads little-endian integers out of raw packet bytes.
 */
@file:JvmName("TelemetryKt")

package com.renrerel.aigym.telemetry

import java.time.Instant
import java.time.format.DateTimeFormatter
import java.time.format.DateTimeFormatterBuilder

/**
 * appendInstant(3) prints UTC with exactly three fractional digits, so milliseconds always appear.
 */
private val wireTimestampFormatter: DateTimeFormatter = DateTimeFormatterBuilder()
    .appendInstant(3)
    .toFormatter()
internal fun iso(instant: Instant): String = wireTimestampFormatter.format(instant)
internal fun ByteArray.s16le(index: Int): Double {
    // toShort keeps the sign, so bytes 0xFF, 0xFF give 0xFFFF, which reads as -1.0.
    val value = (u(index) or (u(index + 1) shl 8)).toShort()
    return value.toDouble()
}
internal fun ByteArray.i32le(index: Int): Int = u(index) or
    (u(index + 1) shl 8) or
    (u(index + 2) shl 16) or
    (u(index + 3) shl 24)
/**
 * The mask removes the sign of Kotlin's Byte, giving 0..255.
 */
internal fun ByteArray.u(index: Int): Int = this[index].toInt() and 0xff
