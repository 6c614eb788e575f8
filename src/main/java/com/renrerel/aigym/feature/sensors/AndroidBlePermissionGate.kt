/*
 * Answers Bluetooth LE permission checks for the shared gate interface by asking the Android
 * context for runtime permission state, and it chooses which permissions to check by SDK level. On
 * API 31 and later, scanning and connecting each have their own permission. Below that, both rely
 * on fine location, so the connect check falls back to the scan check. getRequiredPermissions
 * gives the set a caller should request, and hasRequiredPermissions checks that whole set at once.
 */
package com.renrerel.aigym.feature.sensors

import android.content.Context
import com.renrerel.aigym.core.ble.BlePermissionGate

/**
 * Android-specific permission gate implementation
 */
class AndroidBlePermissionGate(
    private val context: Context
) : BlePermissionGate {

    override fun hasScanPermission(): Boolean {
        // For Android 12+ (API 31+)
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.S) {
            val permission: String = android.Manifest.permission.BLUETOOTH_SCAN
            return context.checkSelfPermission(permission) ==
                android.content.pm.PackageManager.PERMISSION_GRANTED
        }
        // For older versions, scanning is gated by the fine location permission
        return context.checkSelfPermission(android.Manifest.permission.ACCESS_FINE_LOCATION) ==
            android.content.pm.PackageManager.PERMISSION_GRANTED
    }

    override fun hasConnectPermission(): Boolean {
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.S) {
            val permission: String = android.Manifest.permission.BLUETOOTH_CONNECT
            return context.checkSelfPermission(permission) ==
                android.content.pm.PackageManager.PERMISSION_GRANTED
        }
        // Below API 31 there is no separate connect permission, so this returns the fine-location
        // result.
        return hasScanPermission()
    }

    fun getRequiredPermissions(): Set<String> {
        return if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.S) {
            setOf(
                android.Manifest.permission.BLUETOOTH_SCAN,
                android.Manifest.permission.BLUETOOTH_CONNECT
            )
        } else {
            setOf(android.Manifest.permission.ACCESS_FINE_LOCATION)
        }
    }

    fun hasRequiredPermissions(): Boolean {
        // all is true only when every permission in the set is granted, so on API 31+ both scan
        // and connect must be.
        return getRequiredPermissions().all { permission ->
            context.checkSelfPermission(permission) ==
                android.content.pm.PackageManager.PERMISSION_GRANTED
        }
    }
}
