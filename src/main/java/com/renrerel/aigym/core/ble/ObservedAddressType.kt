package com.renrerel.aigym.core.ble

/** Address type observed for a scanned device. */
enum class ObservedAddressType {
    /**
     * PUBLIC and RANDOM follow the two Bluetooth LE device address types.
     */
    PUBLIC,
    RANDOM,
    UNKNOWN,
}
