/*
 * Abstracts the scan and connect permission checks as two boolean queries.
 */
package com.renrerel.aigym.core.ble

interface BlePermissionGate {
    fun hasScanPermission(): Boolean
    fun hasConnectPermission(): Boolean
}
