/*
 * Adapts a peripheral connection into a function that hands each resolved identity to
 * completeIdentity.
 */
package com.renrerel.aigym.core.ble

private class CompleteIdentity(
    private val peripheral: AndroidWt901BleAdapter.PeripheralConnection,
) : (ResolvedWt901Identity) -> Unit {
    override fun invoke(identity: ResolvedWt901Identity) {
        peripheral.completeIdentity(identity)
    }
}
