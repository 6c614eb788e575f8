/*
 * Body for a goal restart; requireValid throws IllegalArgumentException unless the idempotency key
 * passes isCanonicalUuid.
 */
package com.renrerel.aigym.feature.goal

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class GoalRestartRequest(
    val goal: Goal,
    @SerialName("idempotency_key")
    val idempotencyKey: String,
) {
    fun requireValid() {
        require(idempotencyKey.isCanonicalUuid()) { "idempotency_key must be a UUID" }
    }
}
