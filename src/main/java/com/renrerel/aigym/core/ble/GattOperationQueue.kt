package com.renrerel.aigym.core.ble

import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattDescriptor
import android.os.Handler
import java.util.UUID

/**
 * Runs one GATT operation at a time on the connection's worker. The next operation starts only
 * after the stack reports the outstanding one complete. A required operation that cannot start
 * fails the connection through onFailure; an optional one is skipped.
 */
internal class GattOperationQueue(
    val gatt: BluetoothGatt,
    private val handler: Handler,
    private val onFailure: (String) -> Unit,
) {
    enum class Kind { READ, WRITE, DESCRIPTOR }

    /** Thrown by an operation's start when the Bluetooth permission has been revoked. */
    class GattPermissionRevokedException : Exception()

    interface Operation {
        val kind: Kind
        val characteristicUuid: UUID
        val descriptorUuid: UUID? get() = null
        val optional: Boolean get() = false
        val writeWithResponse: Boolean get() = false

        /** Called once with whether the remote acknowledged the write. */
        val remoteAcknowledgement: ((Boolean) -> Unit)? get() = null

        /**
         * Wraps start. Null from the wrapper means the operation went stale and is dropped
         * without failing the connection.
         */
        val guardedDispatch: ((() -> Boolean) -> Boolean?)? get() = null

        /** False means the stack refused to start the operation. */
        fun start(): Boolean
    }

    private class IdleAction(val delayMillis: Long, val action: () -> Unit)

    private val pending = ArrayDeque<Operation>()
    private val idleActions = ArrayDeque<IdleAction>()
    private var outstanding: Operation? = null
    private var activity = 0L
    private var idleRunnable: Runnable? = null
    private var closed = false

    fun enableNotification(characteristic: BluetoothGattCharacteristic, optional: Boolean = false) {
        enqueue(EnableNotificationOperation(characteristic, optional, this))
    }

    fun read(characteristic: BluetoothGattCharacteristic, optional: Boolean = false) {
        enqueue(ReadCharacteristicOperation(characteristic, optional, this))
    }

    fun write(
        characteristic: BluetoothGattCharacteristic,
        value: ByteArray,
        requestStart: ((() -> Boolean) -> Boolean?)? = null,
        onComplete: ((Boolean) -> Unit)? = null,
    ) {
        enqueue(WriteCharacteristicOperation(characteristic, onComplete, requestStart, this, value))
    }

    /**
     * Runs action once the queue has had no outstanding or pending operation for delayMillis.
     * Actions run in the order they were requested.
     */
    fun dispatchWhenIdle(delayMillis: Long, action: () -> Unit) {
        if (closed) return
        idleActions.addLast(IdleAction(delayMillis, action))
        scheduleIdle()
    }

    fun completeRead(characteristic: BluetoothGattCharacteristic, status: Int) {
        val operation = outstanding ?: return
        if (operation.kind != Kind.READ || operation.characteristicUuid != characteristic.uuid) return
        complete(operation, status)
    }

    fun completeWrite(characteristic: BluetoothGattCharacteristic, status: Int) {
        val operation = outstanding ?: return
        if (operation.kind != Kind.WRITE || operation.characteristicUuid != characteristic.uuid) return
        complete(operation, status)
    }

    fun completeDescriptorWrite(descriptor: BluetoothGattDescriptor, status: Int) {
        val operation = outstanding ?: return
        if (operation.kind != Kind.DESCRIPTOR || operation.descriptorUuid != descriptor.uuid) return
        val owner = descriptor.characteristic
        if (owner != null && owner.uuid != operation.characteristicUuid) return
        complete(operation, status)
    }

    fun close() {
        closed = true
        pending.clear()
        idleActions.clear()
        outstanding = null
        idleRunnable?.let(handler::removeCallbacks)
        idleRunnable = null
    }

    private fun enqueue(operation: Operation) {
        if (closed) return
        pending.addLast(operation)
        activity += 1
        startNext()
    }

    private fun complete(operation: Operation, status: Int) {
        outstanding = null
        activity += 1
        val success = status == BluetoothGatt.GATT_SUCCESS
        if (operation.kind == Kind.WRITE) {
            operation.remoteAcknowledgement?.invoke(success)
        } else if (!success && !operation.optional) {
            fail("gatt_${operation.kind.name.lowercase()}_status_$status")
            return
        }
        startNext()
    }

    private fun startNext() {
        while (!closed && outstanding == null) {
            val operation = pending.removeFirstOrNull() ?: break
            val started = try {
                val guard = operation.guardedDispatch
                if (guard == null) operation.start() else guard { operation.start() }
            } catch (_: GattPermissionRevokedException) {
                fail("gatt_permission_revoked")
                return
            }
            when {
                // A stale operation is dropped.
                started == null -> Unit
                !started -> {
                    if (operation.optional) continue
                    operation.remoteAcknowledgement?.invoke(false)
                    fail("gatt_${operation.kind.name.lowercase()}_not_started")
                    return
                }
                // A write without response has no completion callback, so it completes at once.
                operation.kind == Kind.WRITE && !operation.writeWithResponse ->
                    operation.remoteAcknowledgement?.invoke(false)
                else -> outstanding = operation
            }
        }
        scheduleIdle()
    }

    private fun scheduleIdle() {
        if (closed || outstanding != null || pending.isNotEmpty()) return
        val next = idleActions.firstOrNull() ?: return
        idleRunnable?.let(handler::removeCallbacks)
        val token = activity
        val runnable = Runnable {
            idleRunnable = null
            // Any operation since scheduling restarts the idle wait.
            if (closed || token != activity || outstanding != null || pending.isNotEmpty()) {
                scheduleIdle()
                return@Runnable
            }
            idleActions.removeFirst()
            next.action()
            scheduleIdle()
        }
        idleRunnable = runnable
        handler.postDelayed(runnable, next.delayMillis)
    }

    private fun fail(reason: String) {
        if (closed) return
        close()
        onFailure(reason)
    }

    companion object {
        val CCCD: UUID = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb")
    }
}
