// Stand-in for one WT901BLE67 IMU on the bar, at the radio level through Robolectric's Bluetooth
// shadows. While not connected it advertises service FFE5 under its name; it answers the app's
// connectGatt with a simulated GATT (FFE5: FFE4 notify with its 0x2902 descriptor, FFE9 write;
// 180F/2A19 battery level), answers every FF AA command written to FFE9 with a 20-byte 0x71
// register frame on FFE4 from its register state, and, once FFE4 notifications are on, streams
// 20-byte 0x61 frames (acc, gyro, angles; s16 LE, ±16 g, ±2000 °/s, ±180°) at the rate held in
// register 0x03 (0x08, 50 Hz), computed from the BarMotion. Wt901Sensors' radio thread drives it.
package com.renrerel.aigym.stubs.sensors

import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCallback
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattDescriptor
import android.bluetooth.BluetoothGattService
import android.bluetooth.BluetoothProfile
import android.bluetooth.le.ScanRecord
import android.bluetooth.le.ScanResult
import android.os.SystemClock
import java.util.UUID
import kotlin.math.roundToInt
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowBluetoothDevice
import org.robolectric.shadows.ShadowBluetoothGatt

class Wt901Sensor internal constructor(
    val address: String,
    val name: String,
    val batteryPercent: Int,
    private val rssi: Int,
    private val motion: BarMotion,
    adapter: BluetoothAdapter,
) {
    val device: BluetoothDevice = adapter.getRemoteDevice(address)

    /** Gravity as the accelerometer reads it (1.0 when calibrated); the calibration command resets it. */
    @Volatile
    var gravityScale = 1.0

    @Volatile
    var poweredOn = true
        private set

    /** Register file (u16 per register) read by FF AA 27 xx and written by FF AA xx lo hi. */
    private val registers = IntArray(256)
    private var link: Link? = null

    init {
        registers[RATE] = 0x08
        registers[FIRMWARE] = 0x0106
        // The identity registers 0x1A..0x1C hold the MAC, two bytes each, low byte first.
        address.split(':').map { it.toInt(16) }.chunked(2).forEachIndexed { index, (low, high) ->
            registers[IDENTITY + index] = low or (high shl 8)
        }
        Shadow.extract<ShadowBluetoothDevice>(device).apply {
            setName(name)
            setGattConnectionInterceptor(::attach)
        }
    }

    val connected: Boolean get() = synchronized(this) { link?.connected == true }

    /** Frames per second the sensor streams, from its rate register. */
    val rateHz: Double get() = synchronized(this) { rate(registers[RATE]) }

    /** Switched off: the link drops (the app gets a disconnect) and the sensor stops advertising. */
    fun powerOff() {
        val dropped = synchronized(this) {
            poweredOn = false
            link.also { link = null }
        }
        if (dropped?.connected == true) Shadow.extract<ShadowBluetoothGatt>(dropped.gatt).notifyDisconnection(address)
    }

    fun powerOn() {
        poweredOn = true
    }

    /** What a scan sees of the sensor now, or null while it is off or connected (it stops advertising). */
    internal fun scanResult(): ScanResult? {
        if (!poweredOn || synchronized(this) { link != null }) return null
        @Suppress("DEPRECATION")
        return ScanResult(device, ScanRecord.parseFromBytes(advertisement()), rssi, SystemClock.elapsedRealtimeNanos())
    }

    /** Flags, the 128-bit service UUID FFE5 (little-endian) and the complete local name. */
    private fun advertisement(): ByteArray {
        val uuid = ByteArray(16) { index ->
            val bits = if (index < 8) SERVICE.leastSignificantBits else SERVICE.mostSignificantBits
            (bits ushr (8 * (index % 8))).toByte()
        }
        val nameBytes = name.toByteArray()
        return byteArrayOf(2, 0x01, 0x06, 17, 0x07) + uuid + byteArrayOf((nameBytes.size + 1).toByte(), 0x09) + nameBytes
    }

    /** The app called connectGatt on this device (on its BLE worker): the GATT server takes the link. */
    private fun attach(gatt: BluetoothGatt) {
        if (!poweredOn) return
        val shadow = Shadow.extract<ShadowBluetoothGatt>(gatt)
        val created = Link(gatt, shadow.gattCallback)
        shadow.addDiscoverableService(created.service)
        shadow.addDiscoverableService(created.batteryService)
        shadow.allowCharacteristicNotification(created.notify)
        shadow.allowCharacteristicNotification(created.level)
        shadow.setGattCallback(created)
        synchronized(this) { link = created }
    }

    /**
     * One step of the radio at [now] (System.nanoTime): completes a pending connection, sends the
     * register replies and the data frame that are due. Returns when it next has something due. The
     * app's callbacks run after the lock is released (the app's worker calls in while holding its own).
     */
    internal fun service(now: Long): Long {
        val deliveries = ArrayList<() -> Unit>()
        var next = Long.MAX_VALUE
        synchronized(this) {
            val current = link ?: return next
            val shadow = Shadow.extract<ShadowBluetoothGatt>(current.gatt)
            if (shadow.isClosed) {
                link = null
                return next
            }
            if (!current.connected) {
                if (now < current.connectAt) return current.connectAt
                current.connected = true
                deliveries += { shadow.notifyConnection(address) }
            }
            while (current.replies.isNotEmpty() && current.replies.first().first <= now) {
                val frame = current.replies.removeFirst().second
                if (current.notifying) deliveries += { current.notifyApp(frame) }
            }
            current.replies.firstOrNull()?.let { next = it.first }
            val period = rate(registers[RATE]).takeIf { it > 0.0 }?.let { (1e9 / it).toLong() }
            if (current.notifying && period != null) {
                if (now >= current.nextFrameAt) {
                    val frame = dataFrame(current, System.nanoTime())
                    deliveries += { current.notifyApp(frame) }
                    current.nextFrameAt += period
                    if (current.nextFrameAt <= now) current.nextFrameAt = now + period
                }
                next = minOf(next, current.nextFrameAt)
            }
        }
        deliveries.forEach { it() }
        return next
    }

    /**
     * A 0x61 frame at [now]: the sensor sits level on the bar (z up, angles and rates 0) and reads
     * gravity plus the bar's mean acceleration since the previous frame, so the app's integration of
     * the frames gives back the bar's velocity. The rounding remainder is carried to the next frame.
     */
    private fun dataFrame(current: Link, now: Long): ByteArray {
        val velocity = motion.velocity(now)
        val acceleration = if (current.lastFrameAt == 0L) 0.0 else (velocity - current.lastVelocity) / ((now - current.lastFrameAt) / 1e9)
        current.lastFrameAt = now
        current.lastVelocity = velocity
        val counts = (GRAVITY + acceleration) * gravityScale / (16 * GRAVITY) * 32768 + current.carry
        val z = counts.roundToInt().coerceIn(-32768, 32767)
        current.carry = counts - z
        return ByteArray(20).also {
            it[0] = 0x55
            it[1] = 0x61
            it[6] = z.toByte()
            it[7] = (z shr 8).toByte()
        }
    }

    /** Commands are 5 bytes, FF AA register lo hi; 27 xx reads register xx (reply ~10 ms later). */
    private fun command(current: Link, bytes: ByteArray) {
        for (start in 0..bytes.size - 5 step 5) {
            if (bytes[start] != 0xFF.toByte() || bytes[start + 1] != 0xAA.toByte()) continue
            val register = bytes[start + 2].toInt() and 0xFF
            val value = (bytes[start + 3].toInt() and 0xFF) or ((bytes[start + 4].toInt() and 0xFF) shl 8)
            when (register) {
                READ -> current.replies.addLast(System.nanoTime() + REPLY_NANOS to registerFrame(value and 0xFF))
                // Accelerometer calibration (01 01) levels the reading to 1 g and ends at once.
                CALIBRATION -> if (value == 0x01) gravityScale = 1.0
                else -> registers[register] = value
            }
        }
    }

    /** 55 71, the register (LE), then eight registers from it (LE each): 20 bytes. */
    private fun registerFrame(register: Int): ByteArray = ByteArray(20).also { frame ->
        frame[0] = 0x55
        frame[1] = 0x71
        frame[2] = register.toByte()
        for (index in 0 until 8) {
            val value = registerValue(register + index)
            frame[4 + 2 * index] = value.toByte()
            frame[5 + 2 * index] = (value shr 8).toByte()
        }
    }

    private fun registerValue(register: Int): Int {
        val heightCm = (BASE_ALTITUDE_CM + motion.position(System.nanoTime()) * 100).roundToInt()
        return when (register) {
            // Battery voltage in hundredths of a volt, 3.50 V empty to 4.15 V full.
            0x40, 0x64 -> (350 + batteryPercent * 0.65).roundToInt()
            0x45 -> PRESSURE_PA and 0xFFFF
            0x46 -> PRESSURE_PA ushr 16
            0x47 -> heightCm and 0xFFFF
            0x48 -> heightCm ushr 16
            // Quaternion q0..q3 (/32768): the sensor keeps its orientation.
            0x51 -> 0x7FFF
            else -> registers[register and 0xFF]
        }
    }

    private fun rate(code: Int): Double = when (code) {
        0x01 -> 0.2
        0x02 -> 0.5
        0x03 -> 1.0
        0x04 -> 2.0
        0x05 -> 5.0
        0x06 -> 10.0
        0x07 -> 20.0
        0x08 -> 50.0
        0x09 -> 100.0
        0x0A -> 125.0
        0x0B -> 200.0
        else -> 0.0
    }

    /**
     * One connection: the GATT server of this link and, in front of the app's callback, what the
     * sensor sees of the app's requests (the shadow calls it on the app's worker thread).
     */
    private inner class Link(val gatt: BluetoothGatt, val app: BluetoothGattCallback) : BluetoothGattCallback() {
        val service = BluetoothGattService(SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY)
        val notify = BluetoothGattCharacteristic(NOTIFY, BluetoothGattCharacteristic.PROPERTY_NOTIFY, 0).also {
            it.addDescriptor(cccd())
            service.addCharacteristic(it)
        }
        val write = BluetoothGattCharacteristic(
            WRITE,
            BluetoothGattCharacteristic.PROPERTY_WRITE or BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE,
            BluetoothGattCharacteristic.PERMISSION_WRITE,
        ).also(service::addCharacteristic)
        val batteryService = BluetoothGattService(BATTERY_SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY)
        val level = BluetoothGattCharacteristic(
            BATTERY_LEVEL,
            BluetoothGattCharacteristic.PROPERTY_READ or BluetoothGattCharacteristic.PROPERTY_NOTIFY,
            BluetoothGattCharacteristic.PERMISSION_READ,
        ).also {
            it.addDescriptor(cccd())
            @Suppress("DEPRECATION")
            it.value = byteArrayOf(batteryPercent.toByte())
            batteryService.addCharacteristic(it)
        }
        val connectAt = System.nanoTime() + CONNECT_NANOS
        var connected = false
        var notifying = false
        var nextFrameAt = 0L
        var lastFrameAt = 0L
        var lastVelocity = 0.0
        var carry = 0.0
        val replies = ArrayDeque<Pair<Long, ByteArray>>()

        fun notifyApp(frame: ByteArray) = app.onCharacteristicChanged(gatt, notify, frame)

        override fun onConnectionStateChange(gatt: BluetoothGatt, status: Int, newState: Int) {
            if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                synchronized(this@Wt901Sensor) { if (link === this) link = null }
            }
            app.onConnectionStateChange(gatt, status, newState)
        }

        override fun onServicesDiscovered(gatt: BluetoothGatt, status: Int) = app.onServicesDiscovered(gatt, status)

        override fun onCharacteristicRead(gatt: BluetoothGatt, characteristic: BluetoothGattCharacteristic, value: ByteArray, status: Int) =
            app.onCharacteristicRead(gatt, characteristic, value, status)

        @Suppress("DEPRECATION")
        override fun onDescriptorWrite(gatt: BluetoothGatt, descriptor: BluetoothGattDescriptor, status: Int) {
            if (descriptor.characteristic === notify) {
                synchronized(this@Wt901Sensor) {
                    notifying = descriptor.value?.firstOrNull()?.toInt() == 0x01
                    nextFrameAt = System.nanoTime()
                }
            }
            app.onDescriptorWrite(gatt, descriptor, status)
        }

        @Suppress("DEPRECATION")
        override fun onCharacteristicWrite(gatt: BluetoothGatt, characteristic: BluetoothGattCharacteristic, status: Int) {
            val bytes = characteristic.value?.copyOf()
            app.onCharacteristicWrite(gatt, characteristic, status)
            if (characteristic === write && bytes != null) synchronized(this@Wt901Sensor) { command(this, bytes) }
        }
    }

    private companion object {
        val SERVICE: UUID = UUID.fromString("0000FFE5-0000-1000-8000-00805F9A34FB")
        val NOTIFY: UUID = UUID.fromString("0000FFE4-0000-1000-8000-00805F9A34FB")
        val WRITE: UUID = UUID.fromString("0000FFE9-0000-1000-8000-00805F9A34FB")
        val BATTERY_SERVICE: UUID = UUID.fromString("0000180F-0000-1000-8000-00805f9b34fb")
        val BATTERY_LEVEL: UUID = UUID.fromString("00002A19-0000-1000-8000-00805f9b34fb")
        val CCCD: UUID = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb")
        const val READ = 0x27
        const val CALIBRATION = 0x01
        const val RATE = 0x03
        const val IDENTITY = 0x1A
        const val FIRMWARE = 0x2E
        const val GRAVITY = 9.81
        const val PRESSURE_PA = 101_325
        const val BASE_ALTITUDE_CM = 4_250
        const val CONNECT_NANOS = 30_000_000L
        const val REPLY_NANOS = 10_000_000L

        fun cccd() = BluetoothGattDescriptor(
            CCCD,
            BluetoothGattDescriptor.PERMISSION_READ or BluetoothGattDescriptor.PERMISSION_WRITE,
        )
    }
}
