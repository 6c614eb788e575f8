/*
 * Queued read of one characteristic. start returns whether Android accepted the read request and
 * rethrows a SecurityException as GattPermissionRevokedException.
 */
package com.renrerel.aigym.core.ble

import android.bluetooth.BluetoothGattCharacteristic

internal class ReadCharacteristicOperation(
    private val characteristic: BluetoothGattCharacteristic,
    override val optional: Boolean,
    private val queue: GattOperationQueue,
) : GattOperationQueue.Operation {
    override val kind = GattOperationQueue.Kind.READ
    override val characteristicUuid = characteristic.uuid

    override fun start(): Boolean = try {
        queue.gatt.readCharacteristic(characteristic)
    } catch (_: SecurityException) {
        throw GattOperationQueue.GattPermissionRevokedException()
    }
}
