/*
 * Tags binding data as server-verified or read from offline cache.
 */
package com.renrerel.aigym.feature.sensors

enum class SensorBindingProvenance {
    SERVER_VERIFIED,
    OFFLINE_CACHED,
}
