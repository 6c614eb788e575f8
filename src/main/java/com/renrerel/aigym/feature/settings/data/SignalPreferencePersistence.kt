/*
 * Contract for reading and writing signal preferences per scope; load may return null.
 */
package com.renrerel.aigym.feature.settings.data

interface SignalPreferencePersistence {
    fun load(scope: SignalPreferenceScope): SignalPreferences?
    fun save(scope: SignalPreferenceScope, preferences: SignalPreferences)
}
