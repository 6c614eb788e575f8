package com.renrerel.aigym.core.app

import com.renrerel.aigym.feature.measurement.MeasurementScope
import com.renrerel.aigym.feature.measurement.MeasurementStore

/** Notes local measurement recovery for a scope in the measurement store. */
internal class MeasurementRecoveryNoter(private val store: MeasurementStore) :
    (MeasurementScope) -> Boolean {
    /**
     * Returns the store's result unchanged; this wrapper adds no logic of its own.
     */
    override fun invoke(scope: MeasurementScope): Boolean = store.noteLocalRecovery(scope)
}
