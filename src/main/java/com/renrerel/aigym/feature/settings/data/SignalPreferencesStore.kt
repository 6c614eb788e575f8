/*
 * Keeps the signal preferences of the active scope in memory, publishes them through a StateFlow
 * and writes each change through to persistence. configure picks a scope and loads its stored
 * values, or defaults when none exist; the setters do nothing until a scope is set. Session
 * invalidation clears both the scope and the published value. Every change of state happens under
 * one lock, so the scope and the published value move together.
 */
package com.renrerel.aigym.feature.settings.data

import com.renrerel.aigym.core.session.ScopeInvalidator

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

class SignalPreferencesStore(
    private val persistence: SignalPreferencePersistence,
) : ScopeInvalidator {
    private val lock = Any()
    private var scope: SignalPreferenceScope? = null
    private val mutablePreferences = MutableStateFlow<SignalPreferences?>(null)
    val preferences: StateFlow<SignalPreferences?> = mutablePreferences.asStateFlow()

    fun configure(accountId: String, isDemo: Boolean) {
        val nextScope = SignalPreferenceScope(accountId, isDemo)
        synchronized(lock) {
            // Reconfiguring with an equal scope keeps the current values and skips the reload.
            if (scope == nextScope) return
            scope = nextScope
            mutablePreferences.value = persistence.load(nextScope) ?: SignalPreferences()
        }
    }

    fun setSound(enabled: Boolean, expectedScope: SignalPreferenceScope? = null) =
        update(expectedScope) { it.copy(sound = enabled) }

    fun setHaptics(enabled: Boolean, expectedScope: SignalPreferenceScope? = null) =
        update(expectedScope) { it.copy(haptics = enabled) }

    fun setVoice(enabled: Boolean, expectedScope: SignalPreferenceScope? = null) =
        update(expectedScope) { it.copy(voice = enabled) }

    override fun invalidateForSessionGeneration(generation: Long) {
        synchronized(lock) {
            scope = null
            mutablePreferences.value = null
        }
    }

    private fun update(
        expectedScope: SignalPreferenceScope?,
        transform: (SignalPreferences) -> SignalPreferences,
    ) {
        synchronized(lock) {
            val activeScope = scope ?: return
            // Drops the change when the caller's scope no longer matches the active one.
            if (expectedScope != null && expectedScope != activeScope) return
            val updated = transform(mutablePreferences.value ?: SignalPreferences())
            // Saves before publishing, so if save throws, the flow keeps the old value.
            persistence.save(activeScope, updated)
            mutablePreferences.value = updated
        }
    }
}
