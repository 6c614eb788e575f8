package com.renrerel.aigym.telemetry

import java.io.BufferedWriter
import java.nio.channels.Channels
import java.nio.channels.FileChannel
import java.nio.file.LinkOption
import java.nio.file.Path
import java.nio.file.StandardOpenOption

/**
 * Writes the raw TSV file of one capture: the header, then a row for each physical packet of the
 * exact pair. Packets arrive on the BLE worker while stop and close come from the capture owner,
 * so every access holds the lock.
 */
class CaptureRecorder(
    private val path: Path,
    private val pair: PhysicalSensorPair,
) {
    private val lock = Any()
    // CREATE_NEW refuses an existing file, and NOFOLLOW_LINKS a link at the path.
    private val channel: FileChannel = FileChannel.open(
        path,
        StandardOpenOption.CREATE_NEW,
        StandardOpenOption.WRITE,
        LinkOption.NOFOLLOW_LINKS,
    )
    private val writer: BufferedWriter = Channels.newWriter(channel, Charsets.UTF_8).buffered()
    private var open = true

    init {
        try {
            writer.write(SensorPacket.TSV_HEADER)
            writer.newLine()
        } catch (cause: Throwable) {
            runCatching { channel.close() }
            throw cause
        }
    }

    /** Returns true when the packet was written; packets of another source or sensor are not. */
    fun record(packet: SensorPacket): Boolean {
        if (packet.source != CaptureSource.PHYSICAL) return false
        val expected = when (packet.side) {
            SensorSide.LEFT -> pair.leftIdentity
            SensorSide.RIGHT -> pair.rightIdentity
            SensorSide.UNKNOWN -> return false
        }
        if (packet.identity?.value?.equals(expected, ignoreCase = true) != true) return false
        synchronized(lock) {
            if (!open) return false
            writer.write(packet.tsvRow())
            writer.newLine()
            return true
        }
    }

    /** Flushes and syncs the file, then closes it. Later packets are refused. */
    fun stop(): CaptureArtifact = synchronized(lock) {
        check(open) { "Capture recorder is already closed" }
        open = false
        try {
            writer.flush()
            channel.force(true)
        } finally {
            runCatching { writer.close() }
        }
        CaptureArtifact(path)
    }

    /** Releases the file without producing an artifact; what was written stays on disk. */
    fun close() {
        synchronized(lock) {
            if (!open) return
            open = false
            writer.close()
        }
    }
}
