/*
 * Forwards only the acknowledgements that belong to one program scope to a callback held in
 * Compose State.
 */
package com.renrerel.aigym.feature.program.ui

import androidx.compose.runtime.State
import com.renrerel.aigym.feature.program.ProgramAcknowledgement
import com.renrerel.aigym.feature.program.ProgramScope
import kotlinx.coroutines.flow.FlowCollector

internal class ProgramAcknowledgementCollector(
    private val scope: ProgramScope,
    private val currentAcknowledged: State<(ProgramAcknowledgement) -> Unit>
) : FlowCollector<ProgramAcknowledgement> {
    override suspend fun emit(value: ProgramAcknowledgement) {
        if (value.scope == scope) {
            // Reading the State on each emit means a replaced callback is used without recreating
            // the collector.
            currentAcknowledged.value.invoke(value)
        }
    }
}
