/*
 * Holds one athlete record decoded from JSON, mapping snake_case keys such as is_self and
 * created_at onto camelCase properties.
 */
package com.renrerel.aigym.core.network

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class AthleteRead(
    val id: String,
    val name: String,
    @SerialName("is_self") val isSelf: Boolean,
    @SerialName("is_archived") val isArchived: Boolean,
    val timezone: String,
    @SerialName("created_at") val createdAt: String,
)
