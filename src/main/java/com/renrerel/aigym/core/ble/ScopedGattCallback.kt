/*
 * Turns Android GATT callbacks into calls on handlers the caller supplies, handing each event to
 * the dispatch function instead of calling the handler directly. The read and change events are
 * overridden in both their older form and their API 33 form. Each pair feeds the same handler, so
 * handlers see one signature whatever the platform level. Payload bytes are copied, and change
 * timestamps are taken, inside the callback before anything is dispatched. expectedGatt is only
 * stored here for callers; this class never reads it.
 */
package com.renrerel.aigym.core.ble

import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCallback
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattDescriptor
import java.time.Instant

class ScopedGattCallback(
    private val dispatch: ((() -> Unit) -> Unit),
    private val onState: (BluetoothGatt, Int, Int) -> Unit,
    private val onServices: (BluetoothGatt, Int) -> Unit,
    private val onRead: (BluetoothGatt, BluetoothGattCharacteristic, ByteArray?, Int) -> Unit,
    private val onChanged: (BluetoothGatt, BluetoothGattCharacteristic, ByteArray, Instant) -> Unit,
    private val onWrite: (BluetoothGatt, BluetoothGattCharacteristic, Int) -> Unit,
    private val onDescriptor: (BluetoothGatt, BluetoothGattDescriptor, Int) -> Unit
) : BluetoothGattCallback() {
    var expectedGatt: BluetoothGatt? = null

    override fun onConnectionStateChange(gatt: BluetoothGatt, status: Int, newState: Int) = post { onState(gatt, status, newState) }

    override fun onServicesDiscovered(gatt: BluetoothGatt, status: Int) = post { onServices(gatt, status) }

    @Deprecated("Deprecated in API 33")
    @Suppress("DEPRECATION")
    override fun onCharacteristicRead(gatt: BluetoothGatt, characteristic: BluetoothGattCharacteristic, status: Int) {
        // In the older form the value lives on the characteristic object, which later operations
        // can overwrite, so it is copied now. A null value is passed on to onRead as null.
        val bytes = characteristic.value?.copyOf()
        post { onRead(gatt, characteristic, bytes, status) }
    }

    override fun onCharacteristicRead(gatt: BluetoothGatt, characteristic: BluetoothGattCharacteristic, value: ByteArray, status: Int) {
        val bytes = value.copyOf()
        post { onRead(gatt, characteristic, bytes, status) }
    }

    @Deprecated("Deprecated in API 33")
    @Suppress("DEPRECATION")
    override fun onCharacteristicChanged(gatt: BluetoothGatt, characteristic: BluetoothGattCharacteristic) {
        // A null value drops the notification completely, while the read path above forwards null.
        val bytes = characteristic.value?.copyOf() ?: return
        // The timestamp is taken on arrival, before dispatch, so any delay in dispatch does not
        // shift it.
        val received = Instant.now()
        post { onChanged(gatt, characteristic, bytes, received) }
    }

    override fun onCharacteristicChanged(gatt: BluetoothGatt, characteristic: BluetoothGattCharacteristic, value: ByteArray) {
        val bytes = value.copyOf()
        val received = Instant.now()
        post { onChanged(gatt, characteristic, bytes, received) }
    }

    override fun onCharacteristicWrite(gatt: BluetoothGatt, characteristic: BluetoothGattCharacteristic, status: Int) = post { onWrite(gatt, characteristic, status) }

    override fun onDescriptorWrite(gatt: BluetoothGatt, descriptor: BluetoothGattDescriptor, status: Int) = post { onDescriptor(gatt, descriptor, status) }

    /**
     * Every override goes through here, so all handlers run wherever dispatch chooses to run them.
     */
    private fun post(action: () -> Unit) { dispatch(action) }
}
