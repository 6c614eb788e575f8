/*
 * Request body for overriding a prescription's actual load; construction fails unless every field
 * is in range.
 */
package com.renrerel.aigym.feature.program

import com.renrerel.aigym.feature.home.model.WireDecimalSerializer
import java.math.BigDecimal
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class SoloVbtPrescriptionLoadOverrideCreate(
    @SerialName("actual_load_kg")
    @Serializable(with = WireDecimalSerializer::class)
    val actualLoadKg: BigDecimal,
    @SerialName("expected_revision")
    val expectedRevision: Int,
    @SerialName("idempotency_key")
    val idempotencyKey: String,
) {
    init {
        // The load must lie in (0, 1000] kg: 0 fails, 1000 passes and 1000.01 fails; compareTo
        // ignores scale, so 1000.00 also passes.
        require(actualLoadKg.signum() > 0 && actualLoadKg <= BigDecimal("1000"))
        require(expectedRevision >= 1)
        require(canonicalUuid(idempotencyKey))
    }
}
