/*
 * Runs as one queued descriptor step. start first turns on local notification delivery for the
 * characteristic, then writes the enable value to its CCCD, using the descriptor-write API that
 * matches the running Android version. A false return means the operation could not be started. A
 * revoked Bluetooth permission surfaces as GattPermissionRevokedException rather than as a raw
 * SecurityException.
 */
package com.renrerel.aigym.core.ble

import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattDescriptor
import android.os.Build

/** Enables notifications on a characteristic and writes its CCCD. */
internal class EnableNotificationOperation(
    private val characteristic: BluetoothGattCharacteristic,
    override val optional: Boolean,
    private val queue: GattOperationQueue,
) : GattOperationQueue.Operation {
    override val kind = GattOperationQueue.Kind.DESCRIPTOR
    override val characteristicUuid = characteristic.uuid
    override val descriptorUuid = GattOperationQueue.CCCD

    override fun start(): Boolean {
        val local = try {
            queue.gatt.setCharacteristicNotification(characteristic, true)
        } catch (_: SecurityException) {
            throw GattOperationQueue.GattPermissionRevokedException()
        }
        // Without the local subscription, notifications enabled on the remote side would not reach
        // the app's GATT callback.
        if (!local) return false
        val descriptor = characteristic.getDescriptor(GattOperationQueue.CCCD) ?: return false
        // From API 33 the call returns a status code, so success means GATT_SUCCESS. Older
        // versions stage the value on the descriptor and return a Boolean.
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            val result = try {
                queue.gatt.writeDescriptor(
                    descriptor,
                    BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE,
                )
            } catch (_: SecurityException) {
                throw GattOperationQueue.GattPermissionRevokedException()
            }
            result == BluetoothGatt.GATT_SUCCESS
        } else {
            descriptor.value = BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE
            try {
                queue.gatt.writeDescriptor(descriptor)
            } catch (_: SecurityException) {
                throw GattOperationQueue.GattPermissionRevokedException()
            }
        }
    }
}
