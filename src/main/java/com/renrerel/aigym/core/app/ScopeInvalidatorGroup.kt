/*
 * Fans one session-generation change out to every registered invalidator.
 */
package com.renrerel.aigym.core.app

import com.renrerel.aigym.core.session.ScopeInvalidator

class ScopeInvalidatorGroup : ScopeInvalidator {
    private val lock = Any()
    /**
     * A set, so adding the same invalidator twice registers it once.
     */
    private val invalidators = mutableSetOf<ScopeInvalidator>()

    fun add(invalidator: ScopeInvalidator) {
        synchronized(lock) { invalidators.add(invalidator) }
    }

    override fun invalidateForSessionGeneration(generation: Long) {
        // Copied under the lock, then called outside it, so invalidators added meanwhile wait
        // until the next call.
        val snapshot = synchronized(lock) { invalidators.toList() }
        snapshot.forEach { it.invalidateForSessionGeneration(generation) }
    }
}
