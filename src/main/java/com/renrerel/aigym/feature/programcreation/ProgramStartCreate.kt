/*
 * Request body for starting a program: the weights go through WireDecimalSerializer under
 * snake_case names, and the init checks run on every construction, deserialization included.
 */
package com.renrerel.aigym.feature.programcreation

import com.renrerel.aigym.feature.home.model.WireDecimalSerializer
import com.renrerel.aigym.feature.program.canonicalUuid
import java.math.BigDecimal
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class ProgramStartCreate(
    @SerialName("entered_1rm_kg")
    @Serializable(with = WireDecimalSerializer::class)
    val entered1RmKg: BigDecimal,
    @SerialName("plate_increment_kg")
    @Serializable(with = WireDecimalSerializer::class)
    val plateIncrementKg: BigDecimal,
    @SerialName("idempotency_key")
    val idempotencyKey: String,
) {
    init {
        // Bounds-check the weights and require a canonical UUID as the idempotency key.
        requireDecimal(entered1RmKg, BigDecimal("1000"))
        requireDecimal(plateIncrementKg, BigDecimal("100"))
        // Without a message, require throws IllegalArgumentException when canonicalUuid returns
        // false, so no instance exists with a malformed key.
        require(canonicalUuid(idempotencyKey))
    }
}
