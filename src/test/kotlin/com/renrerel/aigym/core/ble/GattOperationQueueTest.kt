/*
 * Tests GattOperationQueue against a Robolectric shadow GATT whose one service holds a write, a
 * notify and a property-less characteristic. The queue is given a main-looper Handler for its
 * timed work and reports failures as strings into failures. The shadow's callback records the
 * first byte of every write that reaches the radio, so written shows the order in which operations
 * actually started. The tests advance the queue by calling completeWrite as the stack would, and
 * step fake time with the shadow looper.
 */
package com.renrerel.aigym.core.ble

import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCallback
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattService
import android.bluetooth.BluetoothManager
import android.os.Handler
import android.os.Looper
import java.time.Duration
import java.util.UUID
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowBluetoothGatt

@RunWith(RobolectricTestRunner::class)
class GattOperationQueueTest {
    private val manager = checkNotNull(RuntimeEnvironment.getApplication().getSystemService(BluetoothManager::class.java))
    private val gatt = ShadowBluetoothGatt.newInstance(manager.adapter.getRemoteDevice("00:11:22:33:AA:BB"))
    private val shadowGatt = Shadow.extract<ShadowBluetoothGatt>(gatt)
    private val service = BluetoothGattService(uuid(0xFFE5), BluetoothGattService.SERVICE_TYPE_PRIMARY)
    private val write = characteristic(0xFFE9, BluetoothGattCharacteristic.PROPERTY_WRITE)
    private val notify = characteristic(0xFFE4, BluetoothGattCharacteristic.PROPERTY_NOTIFY)
    /**
     * With no properties this characteristic cannot be read, which the optional read in the second
     * test relies on.
     */
    private val battery = characteristic(0x2A19, 0)

    // What reached the radio, in order.
    private val written = mutableListOf<Int>()
    private val failures = mutableListOf<String>()
    private val queue = GattOperationQueue(gatt, Handler(Looper.getMainLooper())) { failures += it }

    init {
        shadowGatt.setGattCallback(object : BluetoothGattCallback() {
            @Deprecated("Deprecated in API 33")
            override fun onCharacteristicWrite(gatt: BluetoothGatt, characteristic: BluetoothGattCharacteristic, status: Int) {
                // Only the first byte is recorded. Every test writes single-byte payloads, so that
                // byte identifies the write.
                @Suppress("DEPRECATION")
                written += characteristic.value[0].toInt()
            }
        })
    }

    @Test
    fun operationsStartOneAtATimeAndIdleActionsWaitForTheQueue() {
        val acks = mutableListOf<Boolean>()
        var idleRan = false
        // Only this first write carries an ack callback, so acks counts completions of this write
        // alone.
        queue.write(write, byteArrayOf(1)) { acks += it }
        queue.write(write, byteArrayOf(2))
        queue.dispatchWhenIdle(100L) { idleRan = true }
        // The second write waits for the stack to complete the first.
        assertEquals(listOf(1), written)
        // Completing the first write with GATT_SUCCESS both acks it with true and starts the
        // second write.
        queue.completeWrite(write, BluetoothGatt.GATT_SUCCESS)
        assertEquals(listOf(1, 2), written)
        assertEquals(listOf(true), acks)
        // 500 ms pass with the second write still pending, and the idle action stays held because
        // its delay only counts once the queue is empty.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500))
        assertFalse(idleRan)
        queue.completeWrite(write, BluetoothGatt.GATT_SUCCESS)
        // The 100 ms delay starts at the last completion. After 99 ms the action has not run, and
        // the hundredth millisecond runs it.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(99))
        assertFalse(idleRan)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1))
        assertTrue(idleRan)
        assertEquals(emptyList<String>(), failures)
    }

    @Test
    fun optionalAndStaleOperationsAreSkippedWhileARequiredFailureEndsTheConnection() {
        // The battery characteristic cannot be read and is optional; the stale write is dropped.
        queue.read(battery, optional = true)
        // A requestStart returning null marks this write as stale. It is dropped without reaching
        // the radio and without a failure.
        queue.write(write, byteArrayOf(1), requestStart = { null })
        queue.write(write, byteArrayOf(2))
        // Only the third queued operation reached the radio, since the optional read and the stale
        // write were both skipped.
        assertEquals(listOf(2), written)
        assertEquals(emptyList<String>(), failures)
        queue.completeWrite(write, BluetoothGatt.GATT_SUCCESS)

        // Notifications were not allowed for this characteristic, so the required enable fails.
        queue.enableNotification(notify)
        // Queued behind the failing enable, this write never reaches the radio once the failure
        // ends the connection.
        queue.write(write, byteArrayOf(3))
        assertEquals(listOf("gatt_descriptor_not_started"), failures)
        assertEquals(listOf(2), written)
    }

    private fun characteristic(id: Int, properties: Int) =
        BluetoothGattCharacteristic(uuid(id), properties, 0).also(service::addCharacteristic)

    /**
     * Expands a 16-bit id into a full UUID string. For example, 0xFFE5 becomes
     * 0000FFE5-0000-1000-8000-00805F9B34FB, because %04X pads to four upper-case hex digits.
     */
    private fun uuid(id: Int): UUID = UUID.fromString("0000%04X-0000-1000-8000-00805F9B34FB".format(id))
}
