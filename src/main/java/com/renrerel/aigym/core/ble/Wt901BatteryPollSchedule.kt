/*
 * Decides whether a battery read is due: immediately when there is no prior poll, then every ten
 * minutes once a level is known, or every three seconds while it is missing.
 */
package com.renrerel.aigym.core.ble

internal object Wt901BatteryPollSchedule {
    const val NORMAL_INTERVAL_MILLIS = 600_000L
    const val MISSING_RETRY_INTERVAL_MILLIS = 3_000L

    fun shouldPoll(nowMillis: Long, lastPollAtMillis: Long?, hasBatteryLevel: Boolean): Boolean {
        val last = lastPollAtMillis ?: return true
        val intervalMillis = if (hasBatteryLevel) {
            NORMAL_INTERVAL_MILLIS
        } else {
            MISSING_RETRY_INTERVAL_MILLIS
        }
        return nowMillis - last >= intervalMillis
    }
}
