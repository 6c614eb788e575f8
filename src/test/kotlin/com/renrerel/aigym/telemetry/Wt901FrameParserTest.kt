/*
 * Builds 20-byte frames by hand from a 0x55 header, a type byte and little-endian 16-bit words,
 * and feeds them to Wt901FrameParser. Data frames come out of nextFrame and are turned into
 * packets. Register replies of type 0x71 go to the identity and battery callbacks. Split or
 * garbled input must wait or resync.
 */
package com.renrerel.aigym.telemetry

import java.time.Instant
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

class Wt901FrameParserTest {
    private val at = Instant.parse("2026-01-01T10:00:00Z")

    /**
     * Unused bytes stay zero, so -8192 must be passed masked to 0xE000, and 2048 is stored as
     * 0x00, 0x08.
     */
    private fun frame(type: Int, vararg words: Int): ByteArray {
        val bytes = ByteArray(20)
        bytes[0] = 0x55
        bytes[1] = type.toByte()
        words.forEachIndexed { index, word ->
            bytes[2 + index * 2] = (word and 0xff).toByte()
            bytes[3 + index * 2] = ((word shr 8) and 0xff).toByte()
        }
        return bytes
    }

    private fun packetOf(parser: Wt901FrameParser): SensorPacket? {
        val raw = parser.nextFrame(at) ?: return null
        return parser.packet(raw, SensorSide.LEFT, at, 1uL, 0, null, CaptureSource.PHYSICAL)
    }

    @Test
    fun dataFrameBecomesPacketInSiUnits() {
        val parser = Wt901FrameParser()
        // 1 g on z, 250 °/s about x, roll 90°, pitch -45°.
        parser.append(frame(0x61, 0, 0, 2048, 4096, 0, 0, 16384, -8192 and 0xffff, 0))
        // The expected values fix the scales at 2048 per g, 4096 per 250 °/s and 16384 per 90°. At
        // those scales, 32 768 would be 16 g, 2 000 °/s and 180°.
        val packet = packetOf(parser)!!

        assertEquals(9.81, packet.accelerationZ, 1e-9)
        assertEquals(250.0, packet.gyroX!!, 1e-9)
        assertEquals(90.0, packet.roll, 1e-9)
        assertEquals(-45.0, packet.pitch, 1e-9)
        assertEquals("0x61", packet.frameType)
        val row = packet.tsvRow().split("\t")
        assertEquals(SensorPacket.TSV_HEADER.split("\t").size, row.size)
        assertEquals("1.0", row[4])
        assertNull(parser.nextFrame(at))
    }

    @Test
    fun registerRepliesUpdateStateAndAreNotFrames() {
        val parser = Wt901FrameParser()
        var identity: String? = null
        var battery: Int? = null
        parser.onIdentity = { identity = it }
        parser.onBatteryPercent = { battery = it }
        // Identity register 0x1A with six address bytes, then battery 0x64 at 3.90 V.
        parser.append(frame(0x71, 0x001A, 0xBBAA, 0xDDCC, 0xFFEE))
        parser.append(frame(0x71, 0x0064, 390))

        // The words 0xBBAA, 0xDDCC and 0xFFEE, stored low byte first, give the identity bytes AA
        // BB … FF. 390 is taken as 3.90 V and reported as 62 %.
        assertNull(parser.nextFrame(at))
        assertEquals("AA:BB:CC:DD:EE:FF", identity)
        assertEquals(62, battery)
    }

    @Test
    fun resyncsAfterGarbageAndWaitsForSplitFrames() {
        val parser = Wt901FrameParser()
        val data = frame(0x61, 0, 0, 2048, 0, 0, 0, 0, 0, 0)
        // The bytes 0x55 then 0x13 are a false start that the parser must skip. After that, 11 of
        // the 20 real bytes give no frame until the other 9 arrive.
        parser.append(byteArrayOf(0x00, 0x55, 0x13, 0x7F))
        parser.append(data.copyOfRange(0, 11))
        assertNull(parser.nextFrame(at))

        parser.append(data.copyOfRange(11, 20))
        assertEquals(9.81, packetOf(parser)!!.accelerationZ, 1e-9)
    }
}
