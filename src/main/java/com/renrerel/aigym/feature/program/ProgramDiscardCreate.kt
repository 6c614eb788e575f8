/*
 * Serializable request body with snake_case JSON names, whose values are checked on construction,
 * so invalid input throws IllegalArgumentException.
 */
package com.renrerel.aigym.feature.program

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
public data class ProgramDiscardCreate(
    @SerialName("expected_revision")
    public val expectedRevision: Int,
    @SerialName("idempotency_key")
    public val idempotencyKey: String,
) {
    init {
        // Zero or negative revisions are rejected; the smallest accepted revision is 1.
        require(expectedRevision >= 1)
        require(canonicalUuid(idempotencyKey))
    }
}
