/*
 * Builds a serializable manual-decision request that checks its fields on construction, so an
 * instance exists only when the action, revision, key and load agree.
 */
package com.renrerel.aigym.feature.program

import java.math.BigDecimal
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class ProgramManualDecisionCreate(
    val action: String,
    @SerialName("next_load_kg")
    val nextLoadKg: String? = null,
    @SerialName("expected_revision")
    val expectedRevision: Int,
    @SerialName("idempotency_key")
    val idempotencyKey: String,
) {
    init {
        require(action in setOf("KEEP_CURRENT", "USE_NEXT_LOAD", "FINISH_SESSION"))
        require(expectedRevision >= 1 && canonicalUuid(idempotencyKey))
        if (action == "USE_NEXT_LOAD") {
            // A non-numeric string makes the BigDecimal constructor throw, so construction fails
            // before the range check.
            val decimal = nextLoadKg?.let { BigDecimal(it) }
            // For example, "82.50" passes with scale 2, while "82.505", "0" and "1000.01" fail.
            require(decimal != null && decimal.signum() > 0 && decimal <= BigDecimal("1000") && decimal.scale() <= 2)
        } else {
            // Any other action must leave the load unset.
            require(nextLoadKg == null)
        }
    }
}
