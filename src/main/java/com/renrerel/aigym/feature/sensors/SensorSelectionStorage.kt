/*
 * Loads and saves an optional kit id, keyed by account id.
 */
package com.renrerel.aigym.feature.sensors

interface SensorSelectionStorage {
    fun load(accountId: String): String?

    fun save(accountId: String, kitId: String?)
}
