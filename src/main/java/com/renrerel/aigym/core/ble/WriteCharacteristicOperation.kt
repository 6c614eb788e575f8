/*
 * Queued write of one value to one characteristic. The write type is fixed at construction from
 * the characteristic's properties and exposed as writeWithResponse. start then issues the write
 * through the API for the running Android version. The optional remoteAcknowledgement and
 * guardedDispatch callbacks are held as overrides for the queue.
 */
package com.renrerel.aigym.core.ble

import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCharacteristic
import android.os.Build

/** Writes a value to a characteristic, with response when the characteristic supports it. */
internal class WriteCharacteristicOperation(
    private val characteristic: BluetoothGattCharacteristic,
    override val remoteAcknowledgement: ((Boolean) -> Unit)?,
    override val guardedDispatch: ((() -> Boolean) -> Boolean?)?,
    private val queue: GattOperationQueue,
    private val value: ByteArray,
) : GattOperationQueue.Operation {
    /**
     * A characteristic with only PROPERTY_WRITE_NO_RESPONSE gives false, so start uses
     * WRITE_TYPE_NO_RESPONSE. If PROPERTY_WRITE is set, the default acknowledged type is used even
     * when both bits are set.
     */
    private val withResponse =
        characteristic.properties and BluetoothGattCharacteristic.PROPERTY_WRITE != 0

    override val kind = GattOperationQueue.Kind.WRITE
    override val characteristicUuid = characteristic.uuid
    override val writeWithResponse = withResponse

    override fun start(): Boolean {
        val writeType = if (withResponse) {
            BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT
        } else {
            BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE
        }
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            val result = try {
                queue.gatt.writeCharacteristic(characteristic, value, writeType)
            } catch (_: SecurityException) {
                throw GattOperationQueue.GattPermissionRevokedException()
            }
            result == BluetoothGatt.GATT_SUCCESS
        } else {
            // Before API 33, the write type and value are set on the characteristic object itself,
            // and the deprecated call sends them from there.
            characteristic.writeType = writeType
            characteristic.value = value
            try {
                @Suppress("DEPRECATION")
                queue.gatt.writeCharacteristic(characteristic)
            } catch (_: SecurityException) {
                throw GattOperationQueue.GattPermissionRevokedException()
            }
        }
    }
}
