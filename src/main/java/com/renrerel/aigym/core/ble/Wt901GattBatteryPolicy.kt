package com.renrerel.aigym.core.ble

/**
 * A null or rejected reading returns the current percent unchanged, so callers keep the last
 * accepted value, which may be null.
 */
internal object Wt901GattBatteryPolicy {
    fun resolve(
        rawPercent: Int?,
        profile: Wt901TransportProfile,
        currentBatteryPercent: Int?
    ): Int? {
        // Readings outside 0-100 are dropped; a zero reading is only taken on a
        // package-clock transport that has no positive reading yet.
        return rawPercent
            ?.takeIf { it in 1..100 }
            ?: rawPercent
                ?.takeIf {
                    it == 0 &&
                        profile == Wt901TransportProfile.PACKAGE_CLOCK &&
                        (currentBatteryPercent == null || currentBatteryPercent <= 0)
                }
            ?: currentBatteryPercent
    }
}
